/*
 * The client of the app set ID service: a ServiceClient whose connected service is an
 * AppSetService.
 */
package appset;

import apiclient.ServiceClient;

public class AppSetClient extends ServiceClient {
}
