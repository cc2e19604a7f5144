/*
 * Something CxnMaintainer connects with connect(), then disposes after each attempt, even failed
 * ones.
 */
package dtv.util.net.cxnmaint;

public interface ICxn {
    void connect() throws Exception;
    void closeCleanlyAndDispose();
}
