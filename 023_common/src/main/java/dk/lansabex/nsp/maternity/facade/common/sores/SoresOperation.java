package dk.lansabex.nsp.maternity.facade.common.sores;

/**
 * Base of the SORES request bodies: the name of the operation, written as the JSON property "op".
 */
public class SoresOperation {

    private String op;

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }
}
