/*
 * Plain stand-in for the MX framework's service binder (com.symbol.mxmf.MxFrameworkService), not
 * the MX framework: it keeps each XML that it is sent and answers it unchanged.
 */
package com.symbol.mxmf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MxFrameworkService extends IMxFrameworkService.Stub {

    public final List<String> received = new ArrayList<String>();

    @Override
    public String processXML(String sRequest) {
        received.add(sRequest);
        return sRequest;
    }

    @Override
    public String processXmlRequest(String sRequest, Map mapExtra) {
        return processXML(sRequest);
    }
}
