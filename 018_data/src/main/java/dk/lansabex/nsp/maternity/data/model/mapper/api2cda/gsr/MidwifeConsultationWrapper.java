/*
 * Turns the consultation wishes of a MidwifeConsultationSection into a CDA component: the
 * preferred weekday becomes a number, the place becomes a Location and the wished midwife passes
 * through. The component then goes to the inherited replaceComponent. The two private translate
 * overloads are chosen by the static type of their argument.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSection;
import dk.lansabex.nsp.maternity.data.model.v1.MidwifeConsultationSectionAllOfMidwifeConsultationWishes;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class MidwifeConsultationWrapper extends VersionedComponentWrapper {

    public MidwifeConsultationWrapper(final ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardMidwifeConsultationSection.getIdString());
    }

    public void insertComponent(final MidwifeConsultationSection midwifeConsultation, final Instant editedTime, final ServiceActor newAuthor) {
        // When the wishes object is null, all three wish arguments become null; the section itself
        // must not be null.
        final POCDMT000040Component3 refComponent = mapper.createMidwifeConsultationComponent(editedTime,
                newAuthor,
                midwifeConsultation.getMidwifeConsultationWishes() == null ? null : translate(midwifeConsultation.getMidwifeConsultationWishes().getWeekday()),
                midwifeConsultation.getMidwifeConsultationWishes() == null ? null : translate(midwifeConsultation.getMidwifeConsultationWishes().getLocation()),
                midwifeConsultation.getMidwifeConsultationWishes() == null ? null : midwifeConsultation.getMidwifeConsultationWishes().getMidwife()
        );
        replaceComponent(refComponent);
    }

    private Integer translate(final MidwifeConsultationSectionAllOfMidwifeConsultationWishes.WeekdayEnum weekday) {
        if (weekday == null) {
            return null;
        }
        // Weekdays are numbered from Monday as 0, so WEDNESDAY gives 2 and SUNDAY gives 6; any
        // other constant gives null.
        switch (weekday) {
            case MONDAY:
                return 0;
            case TUESDAY:
                return 1;
            case WEDNESDAY:
                return 2;
            case THURSDAY:
                return 3;
            case FRIDAY:
                return 4;
            case SATURDAY:
                return 5;
            case SUNDAY:
                return 6;
            default:
                return null;
        }
    }

    private Location translate(final String locationText) {
        if (locationText == null) {
            return null;
        } else {
            // Only the free text is set, as the third of seven constructor arguments; the rest
            // stay null.
            return new Location(null, null, locationText, null, null, null, null);
        }
    }
}
