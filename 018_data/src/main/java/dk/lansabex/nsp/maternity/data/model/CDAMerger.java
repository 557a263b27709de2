/*
 * Turns DOM elements holding CDA clinical documents into merged maternity data. Each public method
 * parses the elements once into a multimap keyed by document type, then picks the documents it
 * needs by type. A maternity card needs exactly one FSK document as its base record, plus every
 * GSR document parsed and bundled with the SOR entities of their authors, looked up through the
 * given service. A care plan is built from the GCP documents, and at most one result is allowed.
 * No state is kept between calls.
 */
package dk.lansabex.nsp.maternity.data.model;

import com.google.common.collect.ListMultimap;

import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.FSKParser;
import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.GCPParser;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.GSRParser;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.facade.common.model.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

public class CDAMerger {

    public MaternityCardDocuments mergeMaternityCardDocuments(final List<Element> clinicalDocuments, final SoresService soresService) throws IOException {

        final ListMultimap<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(clinicalDocuments);

        final FSKData fskData = getFskDataFromClinicalDocuments(cdaDocuments);
        // May be null when the citizen has no GSR documents.
        final AggregatedGSRData gsrData = getAggregatedGsrDataFromClinicalDocuments(cdaDocuments, soresService);

        return new MaternityCardDocuments(fskData, gsrData);
    }

    private FSKData getFskDataFromClinicalDocuments(final ListMultimap<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments) {
        final List<ClinicalDocument> fskDocuments = cdaDocuments.get(CDADocumentParser.CDADocumentType.FSK);

        // Together with the empty check below, this demands exactly one FSK document; any other
        // count fails the whole merge.
        if (fskDocuments.size() > 1) {
            throw new IllegalArgumentException("Multiple FSK documents for one citizen not supported");
        }

        if (fskDocuments.isEmpty()) {
            throw new IllegalArgumentException("Citizen must have a FSK document");
        }

        final ClinicalDocument stamkort = fskDocuments.get(0);
        return FSKParser.parseStamkort(stamkort);
    }

    private AggregatedGSRData getAggregatedGsrDataFromClinicalDocuments(final ListMultimap<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments,
                                                             final SoresService soresService) throws IOException {
        final List<ClinicalDocument> gsrDocuments = cdaDocuments.get(CDADocumentParser.CDADocumentType.GSR);

        // Each GSR document gets its own parser instance.
        final List<GSRData> gsrDataList = gsrDocuments.stream().map(clinicalDocument -> new GSRParser(clinicalDocument).parseMaternityDataCard()).collect(Collectors.toList());

        // Authors without a SOR code are dropped, so three GSR documents with one missing author
        // yield two codes to look up.
        final List<String> authorSorCodes = gsrDataList.stream().map(GSRData::getAuthorSor).filter(Objects::nonNull).collect(Collectors.toList());
        // The lookup runs even when there are no GSR documents, with an empty code list.
        final List<SorEntity> authorSorEntities = soresService.BRSGetSorEntity(authorSorCodes);

        // Null rather than an empty aggregate signals that no GSR documents exist.
        return gsrDataList.isEmpty() ? null : new AggregatedGSRData(gsrDataList, authorSorEntities);
    }

    public GCPData mergeMaternityCareplanDocuments(final List<Element> clinicalDocuments) throws IOException {
        final ListMultimap<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(clinicalDocuments);
        final List<ClinicalDocument> gcpDocuments = cdaDocuments.get(CDADocumentParser.CDADocumentType.GCP);
        final GCPParser gcpParser = new GCPParser();

        // One parser instance is shared across all GCP documents.
        final List<GCPData> gcpData = gcpDocuments.stream().map(gcpParser::parseMaternityDataCarePlan).collect(Collectors.toList());

        if (gcpData.size() > 1) {
            throw new IllegalStateException("Found multiple merged care plans for same episode of care");
        } else if (gcpData.size() == 1) {
            return gcpData.get(0);
        }

        // No GCP documents gives null, not an exception.
        return null;
    }
}
