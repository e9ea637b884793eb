/*
 * Receives each SoapActionRequest outcome: parsed reply values or the failure.
 */
package com.lorsalor.soap;

import java.io.IOException;
import java.util.Map;

public interface SoapCallback {
    void onSuccess(SoapActionRequest request, Map<String, String> map);
    void onFailure(SoapActionRequest request, IOException ioe);
}
