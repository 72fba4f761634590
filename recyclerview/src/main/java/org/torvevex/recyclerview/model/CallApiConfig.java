/*
 * Describes where a call starts and what kind of fetch it is. The no-argument and single-argument
 * constructors default to index 0 and FETCH_ALL. Setters let the same instance be reused.
 */
package org.torvevex.recyclerview.model;

public class CallApiConfig {
    private int startIndex;
    private CallApiType callApiType;

    public CallApiConfig() {
        this(0, CallApiType.FETCH_ALL);
    }

    public CallApiConfig(int startIndex) {
        this(startIndex, CallApiType.FETCH_ALL);
    }

    public CallApiConfig(int startIndex, CallApiType callApiType) {
        this.startIndex = startIndex;
        this.callApiType = callApiType;
    }

    public CallApiType getCallApiType() {
        return callApiType;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * For example, new CallApiConfig() gives true, while new CallApiConfig(5) gives false because
     * its index is nonzero.
     */
    public boolean isRefresh(){
        return startIndex == 0 && callApiType  == CallApiType.FETCH_ALL;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setCallApiType(CallApiType callApiType) {
        this.callApiType = callApiType;
    }
}
