/*
 * Pairs the decorated care plan and data card of one episode so that they serialize together as
 * one JSON object for the pregnancy-journal PDFs. Either one may be null when its lookup failed.
 */
package dk.lansabex.nsp.maternity.pdf.model.pdfgenerator.v1;

import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;

public class PregnancyJournalModel {

    private CarePlan carePlan;
    private DataCard dataCard;

    public CarePlan getCarePlan() {
        return carePlan;
    }

    public PregnancyJournalModel setCarePlan(CarePlan carePlan) {
        this.carePlan = carePlan;
        return this;
    }

    public DataCard getDataCard() {
        return dataCard;
    }

    public PregnancyJournalModel setDataCard(DataCard dataCard) {
        this.dataCard = dataCard;
        return this;
    }
}
