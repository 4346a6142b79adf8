// Stand-in of the host platform's RequestContext: the current user and business partner, set by the host.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0L, null);
    private final long currUserId;
    private final Long bizPartnerId;

    public RequestContext(long currUserId, Long bizPartnerId) {
        this.currUserId = currUserId;
        this.bizPartnerId = bizPartnerId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public Long getBizPartnerId() {
        return bizPartnerId;
    }
}
