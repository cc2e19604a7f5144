package dtv.util.net;

/**
 * Told when a {@link SoapRequest} gets its answer or fails.
 */
public interface ISoapResponseListener {

  /**
   * @param argRequest the request whose response has come
   */
  void soapResponseOccurred(SoapRequest argRequest);

  /**
   * @param argRequest the request that failed
   */
  void soapErrorOccurred(SoapRequest argRequest);
}
