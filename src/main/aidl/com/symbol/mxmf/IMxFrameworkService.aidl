package com.symbol.mxmf;

/** The MX framework's binder interface: it sends wap-provisioningdoc XML and gets the answer. */
interface IMxFrameworkService {
    String processXML(String sRequest);
    String processXmlRequest(String sRequest, in Map mapExtra);
}
