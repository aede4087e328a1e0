/*
 * Implements the SanitizationTrampoline hooks around request handling and deserialization. The
 * servlet service hook stores the request URI, addresses and local port in the current thread
 * event, and later hooks depend on that URI, since Inspector passes values through without it.
 * Each object-mapper, argument-resolver and JAXB unmarshal hook runs its result through a new
 * Inspector and turns a SanitizerException into an exception that the hooked call can throw. The
 * readLine hook feeds each line of a servlet input stream to MultipartFormDataUtil and triggers a
 * final check at end of stream.
 */
package valvirel.core.servlet;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import valvirel.core.access.InputStreamAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.recompiler.Action;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.trampolines.SanitizationTrampoline;

public class SanitizationTrampolineImpl extends SanitizationTrampoline {

    /**
     * Cached by the first successful lookup in getJaxbException; later calls reuse it without
     * looking at their argument.
     */
    private static Constructor<?> jaxbConstructor;

    @Override
    protected Object frameworkServlet_service_impl(Object this_, Object servletRequest, Object servletResponse) {
        ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
        if(threadEvent != null) {
            ServletRequestAccess access = ServletRequestAccess.get();

            // Store the request details at the start of processing
            String requestURI = access.getRequestURI(servletRequest);
            threadEvent.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, requestURI);

            String remoteAddress = access.getRemoteAddr(servletRequest);
            threadEvent.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, remoteAddress);
            String localAddress = access.getLocalAddr(servletRequest);
            threadEvent.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, localAddress);
            int localPort = access.getLocalPort(servletRequest);
            // The port is stored as its decimal text, like the other String entries.
            threadEvent.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, Integer.toString(localPort));
        }
        // Returned whether or not state was stored; this hook only records and never alters the
        // request.
        return Action.NOP;
    }

    @Override
    protected Object objectMapper_readMapAndClose_impl(Object objectMapperObject, Object inputObject, Object javaTypeObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        // A new Inspector per call, so its visited set covers only this result.
        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            // The shared SanitizerException is replaced by an IOException with a fixed message.
            throw new IOException("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object requestParamMethodArgumentResolver_resolveName(Object paramResolverObject, String paramName, Object paramObject, Object webRequestObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }
        String objectName = paramName != null ? paramName : "";
        String loggingDetails = Sanitizer.LoggingDetails.requestParameter(objectName);
        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result, new Sanitizer.LoggingDetails(loggingDetails));
        }
        catch (SanitizerException se) {
            // A rejection is reported as a plain Exception here and in the path-variable hook.
            throw new Exception("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object pathVariableMethodArgumentResolver_resolveName(Object paramResolverObject, String paramName, Object paramObject, Object webRequestObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        String objectName = paramName != null ? paramName : "";
        String loggingDetails = Sanitizer.LoggingDetails.requestPathVariable(objectName);
        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result, new Sanitizer.LoggingDetails(loggingDetails));
        }
        catch (SanitizerException se) {
            throw new Exception("A payload has been classified as malicious");
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object unmarshallerImplObject, Object xmlReaderObject, Object inputSourceObject, Object unmarshalledObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            // getJaxbException returns the exception rather than throwing it, so it is thrown
            // here.
            throw getJaxbException(unmarshallerImplObject);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_source_impl(Object unmarshallerImplObject, Object sourceObject, Object unmarshalledObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            throw getJaxbException(unmarshallerImplObject);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_node_impl(Object unmarshallerImplObject, Object nodeObject, Object unmarshalledObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            throw getJaxbException(unmarshallerImplObject);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object unmarshallerImplObject, Object xmlStreamReaderObject, Object unmarshalledObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            throw getJaxbException(unmarshallerImplObject);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object unmarshallerImplObject, Object xmlEventReaderObject, Object unmarshalledObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            throw getJaxbException(unmarshallerImplObject);
        }
    }

    @Override
    protected Object unmarshallerImpl_unmarshal0_inputStream_impl(Object unmarshallerImplObject, Object streamObject, Object unmarshalledObject, Object result) throws Exception {
        if (result == null || Inspector.DISABLE_XML_JSON_TAINTING) {
            return result;
        }

        if (!Sanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
            return result;
        }

        Inspector inspector = new Inspector();
        try {
            return inspector.inspect(result);
        }
        catch (SanitizerException se) {
            throw getJaxbException(unmarshallerImplObject);
        }
    }

    @Override
    protected int servletInputStream_readLine_impl(Object streamObject, byte[] b, int off, int len) throws Exception {
        InputStream in = (InputStream) streamObject;
        int lineLength = InputStreamAccess.get().servletInputStream_readLine(streamObject, b, off, len);
        if (!Sanitizer.isSanitizationEnabled()) {
            return lineLength;
        }
        try {
            // A read of -1 means end of stream, so whatever is still buffered is checked now
            // instead of waiting for a closing boundary.
            if (MultipartFormDataUtil.hasStreamEnded(lineLength)) {
                MultipartFormDataUtil.sanitizeInputStreamParams(in);
            } else {
                // addLine ignores streams never passed to MultipartFormDataUtil.register and
                // decodes the bytes with the platform default charset.
                MultipartFormDataUtil.addLine(in, b, off, lineLength);
            }
        }
        catch (SanitizerException se) {
            // Thrown from readLine, so the caller sees an I/O failure.
            throw new IOException("A payload has been classified as malicious");
        }
        return lineLength;
    }

    /**
     * Builds the exception for a rejected unmarshal but does not throw it: a JAXBException when
     * that class can be loaded, otherwise a plain Exception with the same message.
     */
    private static Exception getJaxbException(Object unmarshallerImplObj) {
        if (jaxbConstructor != null) {
            try {
                return (Exception)jaxbConstructor.newInstance("A payload has been classified as malicious");
            } catch (Throwable t) {
                // If the cached constructor fails, the result falls back to a plain Exception
                // without retrying the lookup.
                VMLog.error(LogCategory.SERVLET, t.getMessage());
                return new Exception("A payload has been classified as malicious");
            }
        }

        if (unmarshallerImplObj == null) {
            VMLog.error(LogCategory.SERVLET, "A null object arg passed. Using default exception.");
            return new Exception("A payload has been classified as malicious");
        }

        try {
            // Loaded and initialized through the unmarshaller's class loader; any failure here,
            // including a missing class, falls back to a plain Exception below.
            Class<?> jaxbExceptionClass = Class.forName("javax.xml.bind.JAXBException", true, unmarshallerImplObj.getClass().getClassLoader());
            Constructor<?> constructor = jaxbExceptionClass.getConstructor(String.class);
            constructor.setAccessible(true);
            // Cached only after getConstructor succeeds, so a failed lookup is retried on the next
            // call.
            jaxbConstructor = constructor;
            return (Exception)constructor.newInstance("A payload has been classified as malicious");
        } catch (Throwable t) {
            VMLog.error(LogCategory.SERVLET, t.getMessage());
            return new Exception("A payload has been classified as malicious");
        }
    }

}
