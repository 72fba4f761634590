/*
 * A pair of callbacks: one receives each ResponseModel and the other each ApiModelStatus.
 * ExampleActivity uses only the status.
 */
package org.torvevex.recyclerview.listener;

import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.model.ResponseModel;

/**
 * Receives every response and status a TorvevexRecyclerView gets from its api model.
 */
public interface TorvevexRecyclerViewListener {
    void recyclerViewResponse(ResponseModel responseModel);

    void recyclerViewStatus(ApiModelAbstract.ApiModelStatus apiModelStatus);
}
