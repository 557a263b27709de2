/*
 * Turns raw CDA documents, given as DOM elements, into the merged maternity models. For maternity
 * cards it parses all documents into lists keyed by document type, reads the one FSK document and
 * groups GSR datacards into one aggregate per pregnancy course. For careplans it parses the GCP
 * documents and resolves author SOR codes through the SOR service in one batch. It then ties
 * resume notes and measurement documents to careplan activities through the response's references
 * before building the careplan aggregate.
 */
package dk.lansabex.nsp.maternity.data.model.merger;

import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.FSKParser;
import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.GCPParser;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.GSRParser;
import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.ResumeParser;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClient;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;
import dk.lansabex.nsp.maternity.measurement.MeasurementParser;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

public class CDAMerger {

    /**
     * Parsing happens once here; FSK and GSR extraction both read from the same type-keyed map.
     */
    public MaternityCardDocuments mergeMaternityCardDocuments(List<Element> clinicalDocuments, SoresService soresService) throws IOException {

        MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(clinicalDocuments);

        FSKData fskData = getFskDataFromClinicalDocuments(cdaDocuments);

        List<AggregatedGSRData> gsrData = getAggregatedGsrDataFromClinicalDocuments(cdaDocuments, soresService);

        return new MaternityCardDocuments(fskData, gsrData);
    }

    public FSKData getFskDataFromClinicalDocuments(MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments) {
        List<ClinicalDocument> fskDocuments = cdaDocuments.get(CDADocumentParser.CDADocumentType.FSK);
        // Checked before the empty case, so two FSK documents fail with IllegalArgumentException
        // rather than the first being used; no FSK document gives null FSK data.
        if(fskDocuments.size() > 1)
            throw new IllegalArgumentException("Multiple FSK documents for one citizen not supported");

        if (fskDocuments.isEmpty())
            return null;

        ClinicalDocument stamkort = fskDocuments.get(0);

        return FSKParser.parseStamkort(stamkort);
    }

    private List<AggregatedGSRData> getAggregatedGsrDataFromClinicalDocuments(MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments, SoresService soresService) throws IOException {
        List<ClinicalDocument> gsrDocuments = cdaDocuments.get(CDADocumentParser.CDADocumentType.GSR);

        List<GSRData> gsrDataList = gsrDocuments.stream()
                .map(clinicalDocument -> new GSRParser(clinicalDocument).parseMaternityDataCard())
                .collect(Collectors.toList());

        // Datacards without an author SOR are skipped, so only present codes go to the SOR service
        // in a single lookup whose result every aggregate shares.
        List<String> authorSorCodes = gsrDataList.stream()
                .map(GMData::getAuthorSor)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<SorEntity> authorSorEntities = soresService.GetSorEntity(authorSorCodes);

        // Accumulates every datacard under its pregnancy course id, and each key's group becomes
        // one AggregatedGSRData; e.g. three datacards for courses P, P and Q give two aggregates.
        MapWrapper<String, GSRData> pregnancy2GSRDataMap = new MapWrapper<>();
        gsrDataList.stream()
                .forEach(gsrData -> pregnancy2GSRDataMap.put(gsrData.getPregnancyCourseId(), gsrData));

        List<AggregatedGSRData> aggregatedGSRDataList = pregnancy2GSRDataMap.keys().stream()
                .map(pregnancyCourseId -> new AggregatedGSRData(pregnancy2GSRDataMap.get(pregnancyCourseId), authorSorEntities))
                .collect(Collectors.toList());
        return aggregatedGSRDataList;
    }


    public AggregatedGCPData mergeMaternityCareplanDocuments(MaternityFolderClient.CDADocumentsResponse cdaDocumentsResponse, SoresService soresService, SorEntity loginSorEntity) throws IOException {

        List<Element> clinicalDocuments = cdaDocumentsResponse.getCdaDocuments();

        MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(clinicalDocuments);

        List<ClinicalDocument> gcpDocuments = cdaDocuments.get(CDADocumentParser.CDADocumentType.GCP);

        GCPParser gcpParser = new GCPParser();
        List<GCPData> gcpData = gcpDocuments.stream()
                .map(gcpParser::parseMaternityDataCarePlan)
                .collect(Collectors.toList());

        List<String> authorSorCodes = gcpData.stream()
                .map(GMData::getAuthorSor)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<SorEntity> authorSorEntities = soresService.GetSorEntity(authorSorCodes);


        // Both maps stay empty when the response carries no references, so no activity gets notes
        // or measurements.
        Map<String, ResumeData> activityId2ResumeDataMap = new HashMap<>();
        MapWrapper<String, MeasurementData> activityId2MeasurementDataMap = new MapWrapper<>();
        if (cdaDocumentsResponse.getReferences() != null) {
            MapWrapper<String, ResumeData> id2resumeDataMap = new MapWrapper<>();
            // Resume documents are indexed by their own document id, so a reference can find every
            // note stored under that id.
            cdaDocuments.get(CDADocumentParser.CDADocumentType.RESUME).stream()
                    .map(clinicalDocument -> new ResumeParser(clinicalDocument).parseResume())
                    .forEach(resumeData -> id2resumeDataMap.put(resumeData.getDocumentId(), resumeData));

            MapWrapper<String, MeasurementData> id2measurementDataMap = new MapWrapper<>();
            cdaDocuments.get(CDADocumentParser.CDADocumentType.CMR).stream()
                    .map(clinicalDocument -> new MeasurementParser(clinicalDocument).parseMeasurements())
                    .forEach(measurementData -> id2measurementDataMap.put(measurementData.getDocumentId(), measurementData));

            // Each activity gets the most recently created note among those referenced for it
            cdaDocumentsResponse.getReferences()
                    .forEach(reference -> {

                        // A reference whose document id matches no resume is skipped. When several
                        // references point at the same activity, the later reference's note
                        // replaces the earlier one in the map; e.g. notes created at T1 and T2
                        // under one id give the T2 note.
                        List<ResumeData> notesByReferenceId = id2resumeDataMap.get(reference.getDocumentId());
                        if (notesByReferenceId != null && !notesByReferenceId.isEmpty()) {
                            notesByReferenceId.stream().max(Comparator.comparing(ResumeData::getCreatedDate))
                                    .ifPresent(resumeData -> activityId2ResumeDataMap.put(reference.getActivityReference().getActivity(), resumeData));
                        }
                    });

            // Every reference passes all measurement data found under its document id to putAll
            // for its activity, rather than picking one as is done for notes.
            cdaDocumentsResponse.getReferences()
                    .forEach(reference -> activityId2MeasurementDataMap.putAll(reference.getActivityReference().getActivity(), id2measurementDataMap.get(reference.getDocumentId())));
        }

        // With no careplan documents the result is null even if notes or measurements were parsed;
        // the login SOR entity is passed on to select the login careplan.
        return gcpData.isEmpty() ? null : new AggregatedGCPData(gcpData, authorSorEntities, loginSorEntity, activityId2ResumeDataMap, activityId2MeasurementDataMap);
    }
}
