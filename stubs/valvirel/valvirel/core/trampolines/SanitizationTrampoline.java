// Stand-in for the recompiler's hook base for the Spring, Jackson, JAXB and ServletInputStream
// hooks. Each *_impl gets the hooked call's arguments and result and returns what its caller sees.
package valvirel.core.trampolines;

public abstract class SanitizationTrampoline {

    protected abstract Object frameworkServlet_service_impl(Object this_, Object request, Object response);

    protected abstract Object objectMapper_readMapAndClose_impl(Object mapper, Object input, Object javaType, Object result) throws Exception;

    protected abstract Object requestParamMethodArgumentResolver_resolveName(Object resolver, String name, Object parameter, Object webRequest, Object result) throws Exception;

    protected abstract Object pathVariableMethodArgumentResolver_resolveName(Object resolver, String name, Object parameter, Object webRequest, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object unmarshaller, Object xmlReader, Object inputSource, Object unmarshalled, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_source_impl(Object unmarshaller, Object source, Object unmarshalled, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_node_impl(Object unmarshaller, Object node, Object unmarshalled, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object unmarshaller, Object reader, Object unmarshalled, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object unmarshaller, Object reader, Object unmarshalled, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_inputStream_impl(Object unmarshaller, Object stream, Object unmarshalled, Object result) throws Exception;

    protected abstract int servletInputStream_readLine_impl(Object stream, byte[] b, int off, int len) throws Exception;
}
