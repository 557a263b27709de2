package dk.lansabex.nsp.maternity.observationreader;

import org.hl7.v3.POCDMT000040Act;

/**
 * The act of an entry; the act may be absent.
 */
public class CDAAct {
    private final POCDMT000040Act act;

    public CDAAct(POCDMT000040Act act) {
        this.act = act;
    }

    public POCDMT000040Act getAct() {
        return act;
    }

    /**
     * Root of the first template id; null without an act or template ids.
     */
    public String getTemplateId() {
        return act == null || act.getTemplateIds().isEmpty() ? null : act.getTemplateIds().get(0).getRoot();
    }
}
