package dk.lansabex.nsp.maternity.facade.common.spring;

/**
 * The deployment's client type, the bean dgwsIdwsClientType of its Spring XML: DGWS for the web
 * facade (health professionals with an ID card), IDWS for the app facade (citizens with a JWT).
 */
public class DgwsIdwsClientType implements ClientType {

  private final boolean dgws;

  public DgwsIdwsClientType(boolean dgws) {
    this.dgws = dgws;
  }

  @Override
  public boolean isDGWS() {
    return dgws;
  }
}
