/*
 * Loads FSK data: fetches the FSK documents through a client from the factory, parses them into a
 * map keyed by CDA document type, and lets CDAMerger extract one FSKData from it. Nothing is
 * cached, so every getFsk call, as made by the card service's create and care plan paths, fetches
 * again.
 */
package dk.lansabex.nsp.maternity.data.service;

import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClient;
import dk.lansabex.nsp.maternity.data.client.MaternityFolderClientFactory;
import dk.lansabex.nsp.maternity.data.model.merger.CDAMerger;

import org.hl7.v3.ClinicalDocument;

public class FskService {
    private final MaternityFolderClientFactory clientFactory;
    private final CDAMerger cdaMerger = new CDAMerger();

    public FskService(MaternityFolderClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public FSKData getFsk() {

        //Get patient information
        MaternityFolderClient.CDADocumentsResponse clinicalDocuments = clientFactory.getClient().callGetFSK();
        MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> fskDocument = CDADocumentParser.parseCDADocumentsFromDOM(clinicalDocuments.getCdaDocuments());
        return cdaMerger.getFskDataFromClinicalDocuments(fskDocument);
    }
}
