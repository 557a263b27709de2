/*
 * Declares the two client-state operations, listing configurations by person, topic and client and
 * putting one configuration, so callers can work with either implementation through one type.
 */
package dk.lansabex.nsp.maternity.configuration.client;

import dk.jalrovel.clientstate._2020._12.ClientStateListResponse;
import dk.jalrovel.clientstate._2020._12.ClientStateResponse;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonTopicAndClient;
import dk.jalrovel.clientstate._2020._12.PutConfiguration;

public interface ClientStateClient {
    ClientStateListResponse getAllConfigurationsByPersonTopicAndClient(GetAllConfigurationsByPersonTopicAndClient requestParam);
    ClientStateResponse putConfiguration(PutConfiguration putConfiguration);
}
