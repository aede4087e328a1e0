/*
 * Exposes operating-system metrics from the standard platform bean, which each instance fetches
 * once from ManagementFactory, by three routes. The standard getters delegate straight to that
 * bean. The extended platform getters call Method objects looked up by class and method name when
 * the class initializes, and run them through ReflectionUtils. The extension getters use
 * MethodAccess handles that may name several candidate implementation classes. Processor and
 * memory usage results are wrapped in backend objects, and the overloads that take backend objects
 * unwrap them to host objects before the call. The two boolean queries check isSupported first and
 * fall back to a fixed answer.
 */
package valvirel.host.lang.management;

import static valvirel.core.config.BuiltInSelfTest.JMX;
import static valvirel.core.utils.ReflectionUtils.getJvmMethod;

import drlvm.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.com.ibm.lang.management.IBMMemoryUsageBackend;
import valvirel.host.com.ibm.lang.management.IBMProcessorUsageBackend;

@Inaccessible
public class OperatingSystemMXBeanBackend
{
/**
 * Resolved once when the class initializes; this field and the nine Method fields below are looked
 * up from a class name and a method name only.
 */
private static final Method GET_OPEN_FILE_DESCRIPTOR_COUNT =
	getJvmMethod("com.sun.management.UnixOperatingSystemMXBean", "getOpenFileDescriptorCount");

private static final Method GET_MAX_FILE_DESCRIPTOR_COUNT =
	getJvmMethod("com.sun.management.UnixOperatingSystemMXBean", "getMaxFileDescriptorCount");

private static final Method GET_PROCESS_CPU_TIME =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getProcessCpuTime");

private static final Method GET_COMMITTED_VIRTUAL_MEMORY_SIZE =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getCommittedVirtualMemorySize");

private static final Method GET_TOTAL_SWAP_SPACE_SIZE =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getTotalSwapSpaceSize");

private static final Method GET_FREE_SWAP_SPACE_SIZE =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getFreeSwapSpaceSize");

private static final Method GET_FREE_PHYSICAL_MEMORY_SIZE =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getFreePhysicalMemorySize");

private static final Method GET_TOTAL_PHYSICAL_MEMORY_SIZE =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getTotalPhysicalMemorySize");

private static final Method GET_SYSTEM_CPU_LOAD =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getSystemCpuLoad");

private static final Method GET_PROCESS_CPU_LOAD =
	getJvmMethod("com.sun.management.OperatingSystemMXBean", "getProcessCpuLoad");

/**
 * Built at class initialization under the JMX category from a single class-and-descriptor string,
 * unlike the handles below, which list their class names separately.
 */
private static final MethodAccess IS_USE_CONTAINER_SUPPORT = new MethodAccess
	(JMX, "jdk/internal/platform/cgroupv1/Metrics.isUseContainerSupport()Z");

/**
 * Fetched once per instance; every getter below, whether direct, through ReflectionUtils or
 * through MethodAccess, works on this same bean, and getHostBean hands it out as is.
 */
private final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

public String getArch()
{
	return operatingSystemMXBean.getArch();
}

public int getAvailableProcessors()
{
	return operatingSystemMXBean.getAvailableProcessors();
}

public String getName()
{
	return operatingSystemMXBean.getName();
}

public String getVersion()
{
	return operatingSystemMXBean.getVersion();
}

public double getSystemLoadAverage()
{
	return operatingSystemMXBean.getSystemLoadAverage();
}

public long getProcessCpuTime()
{
	// Runs the Method resolved at class initialization on the standard bean through
	// ReflectionUtils.invokeLong, with 0L as the helper's leading argument; the getters down to
	// getProcessCpuLoad follow the same pattern, the last two through invokeDouble with 0.
	return ReflectionUtils.invokeLong(0L, GET_PROCESS_CPU_TIME, operatingSystemMXBean);
}

public long getCommittedVirtualMemorySize()
{
	return ReflectionUtils.invokeLong(0L, GET_COMMITTED_VIRTUAL_MEMORY_SIZE, operatingSystemMXBean);
}

public long getTotalSwapSpaceSize()
{
	return ReflectionUtils.invokeLong(0L, GET_TOTAL_SWAP_SPACE_SIZE, operatingSystemMXBean);
}

public long getFreeSwapSpaceSize()
{
	return ReflectionUtils.invokeLong(0L, GET_FREE_SWAP_SPACE_SIZE, operatingSystemMXBean);
}

public long getFreePhysicalMemorySize()
{
	return ReflectionUtils.invokeLong(0L, GET_FREE_PHYSICAL_MEMORY_SIZE, operatingSystemMXBean);
}

public long getTotalPhysicalMemorySize()
{
	return ReflectionUtils.invokeLong(0L, GET_TOTAL_PHYSICAL_MEMORY_SIZE, operatingSystemMXBean);
}

public long getOpenFileDescriptorCount()
{
	return ReflectionUtils.invokeLong(0L, GET_OPEN_FILE_DESCRIPTOR_COUNT, operatingSystemMXBean);
}

public long getMaxFileDescriptorCount()
{
	return ReflectionUtils.invokeLong(0L, GET_MAX_FILE_DESCRIPTOR_COUNT, operatingSystemMXBean);
}

public double getSystemCpuLoad()
{
	return ReflectionUtils.invokeDouble(0, GET_SYSTEM_CPU_LOAD, operatingSystemMXBean);
}

public double getProcessCpuLoad()
{
	return ReflectionUtils.invokeDouble(0, GET_PROCESS_CPU_LOAD, operatingSystemMXBean);
}

public OperatingSystemMXBean getHostBean()
{
	return operatingSystemMXBean;
}

public int getProcessingCapacity()
{
	// This getter and the other extension getters call their handle with no isSupported check,
	// unlike isDLPAREnabled and isUseContainerSupport.
	return GET_PROCESSING_CAPACITY.invokeInt(operatingSystemMXBean);
}

public long getProcessPhysicalMemorySize()
{
	return GET_PROCESS_PHYSICAL_MEMORY_SIZE.invokeLong(operatingSystemMXBean);
}

public long getProcessPrivateMemorySize()
{
	return GET_PROCESS_PRIVATE_MEMORY_SIZE.invokeLong(operatingSystemMXBean);
}

public long getTotalPhysicalMemory()
{
	return GET_TOTAL_PHYSICAL_MEMORY.invokeLong(operatingSystemMXBean);
}

public boolean isDLPAREnabled()
{
	// When the handle reports it is unsupported, the bean is not called and the answer is false.
	if(IS_DLPAR_ENABLED.isSupported())
		return IS_DLPAR_ENABLED.invokeBoolean(operatingSystemMXBean);

	else
		return false;
}

public long getProcessVirtualMemorySize()
{
	return GET_PROCESS_VIRTUAL_MEMORY_SIZE.invokeLong(operatingSystemMXBean);
}

public static boolean isUseContainerSupport()
{
	// An unsupported handle gives true here, the opposite default from isDLPAREnabled; a supported
	// one is invoked with a null receiver, that is, with no bean instance.
	if(IS_USE_CONTAINER_SUPPORT.isSupported())
		return IS_USE_CONTAINER_SUPPORT.invokeBoolean(null);

	else
		return true;
}

//	com.ibm.lang.management.OperatingSystemMXBean extensions

private static final BuiltInSelfTest SELF_TEST_CATEGORY = JMX;

private static final String OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR =
	"com/ibm/lang/management/OperatingSystemMXBeanImpl";

private static final String OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 =
	"com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl";

/**
 * These handles read SELF_TEST_CATEGORY, which is not a compile-time constant; static fields
 * initialize in textual order, so it has to stay declared above them, while the class name strings
 * are constants and are inlined. Each getMethodAccess call takes a method descriptor followed by
 * one or more class names.
 */
private final static MethodAccess<?> GET_PROCESSING_CAPACITY = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
	"getProcessingCapacity()I",
	OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR,
	OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
);

private final static MethodAccess<?> GET_PROCESS_PHYSICAL_MEMORY_SIZE =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"getProcessPhysicalMemorySize()J",
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR,
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private final static MethodAccess<?> GET_PROCESS_PRIVATE_MEMORY_SIZE =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"getProcessPrivateMemorySize()J",
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR,
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private final static MethodAccess<?> GET_TOTAL_PHYSICAL_MEMORY =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"getTotalPhysicalMemory()J",
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR,
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

/**
 * Only the first class name is passed here; the neighbouring handles also list the second
 * implementation class.
 */
private final static MethodAccess<?> IS_DLPAR_ENABLED =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"isDLPAREnabled()Z",
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR
	);

private final static MethodAccess<?> GET_PROCESS_VIRTUAL_MEMORY_SIZE =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"getProcessVirtualMemorySize()J",
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR,
		OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private final static String EXTENDED_OPERATING_SYSTEM_CLASS_STR =
	"com/ibm/lang/management/ExtendedOperatingSystem";

private final static String EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 =
	"com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl";

/**
 * Each parameterless retrieve handle and its parameter-taking twin are separate MethodAccess
 * objects told apart by their full descriptors, and both receive the same two class names.
 */
private static final MethodAccess RETRIEVE_PROCESSOR_USAGE =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private static final MethodAccess RETRIEVE_PROCESSOR_USAGE_WITH_PARAM =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private static final MethodAccess RETRIEVE_TOTAL_PROCESSOR_USAGE =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private static final MethodAccess RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)" +
			"Lcom/ibm/lang/management/ProcessorUsage;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private final static MethodAccess RETRIEVE_MEMORY_USAGE =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private static final MethodAccess RETRIEVE_MEMORY_USAGE_WITH_PARAM =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

private static final MethodAccess GET_HARDWARE_MODEL =
	MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
		"getHardwareModel()Ljava/lang/String;",
		EXTENDED_OPERATING_SYSTEM_CLASS_STR,
		EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
	);

/**
 * Used by retrieveProcessorUsage(array) to allocate the host array of the same length as the
 * backend array it is given.
 */
private final static ObjectAccess OBJECT_PU =
	new ObjectAccess<>(JMX, "com/ibm/lang/management/ProcessorUsage");

public IBMProcessorUsageBackend[] retrieveProcessorUsage()
{
	// The host result is cast to Object[]; a null result gives null, and otherwise each element is
	// wrapped in a new backend at the same index, so three host usages give a three-element
	// backend array.
	final Object[] hostUsages = (Object[]) RETRIEVE_PROCESSOR_USAGE.invoke(operatingSystemMXBean);

	if(hostUsages != null)
	{
		final IBMProcessorUsageBackend[] backendArray = new IBMProcessorUsageBackend[hostUsages.length];

		int i = 0;

		for(final Object hostUsage: hostUsages)
			backendArray[i++] = IBMProcessorUsageBackend.newBackend(hostUsage);

		return backendArray;
	}

	else
		return null;
}

public IBMProcessorUsageBackend[] retrieveProcessorUsage(final IBMProcessorUsageBackend[] array)
{
	// Stays null when no array is given, and that null is then passed to the host call as its one
	// argument.
	Object[] hostUsages = null;

	if(array != null)
	{
		// Elements are unwrapped with getHostUsage in order, so a null element in the input array
		// throws NullPointerException.
		hostUsages = OBJECT_PU.allocateArray(array.length);

		int i = 0;

		for(final IBMProcessorUsageBackend usage: array)
			hostUsages[i++] = usage.getHostUsage();
	}

	// the array is passed as a single argument, not as the argument list
	final Object[] hostUsageResults = (Object[]) RETRIEVE_PROCESSOR_USAGE_WITH_PARAM.invoke(
		operatingSystemMXBean, new Object[]{hostUsages}
	);

	// Wrapping follows the parameterless overload: a null result stays null, and otherwise each
	// returned element gets one new backend.
	if(hostUsageResults != null)
	{
		final IBMProcessorUsageBackend[] backendArray = new IBMProcessorUsageBackend[hostUsageResults.length];

		int i = 0;

		for(final Object hostUsage: hostUsageResults)
			backendArray[i++] = IBMProcessorUsageBackend.newBackend(hostUsage);

		return backendArray;
	}

	else
		return null;
}

public IBMProcessorUsageBackend retrieveTotalProcessorUsage()
{
	// The host result goes to newBackend as is, with no null check in this method.
	return IBMProcessorUsageBackend.newBackend(RETRIEVE_TOTAL_PROCESSOR_USAGE.invoke(
		operatingSystemMXBean
	));
}

public IBMProcessorUsageBackend retrieveTotalProcessorUsage(final IBMProcessorUsageBackend usage)
{
	// usage must be non-null, because getHostUsage is called on it before the host call; the
	// result is wrapped in a new backend.
	return IBMProcessorUsageBackend.newBackend(RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM.invoke(
		operatingSystemMXBean, usage.getHostUsage()
	));
}

public IBMMemoryUsageBackend retrieveMemoryUsage()
{
	return IBMMemoryUsageBackend.newBackend(RETRIEVE_MEMORY_USAGE.invoke(
		operatingSystemMXBean
	));
}

public IBMMemoryUsageBackend retrieveMemoryUsage(final IBMMemoryUsageBackend usage)
{
	// Same unwrap-then-wrap steps as retrieveTotalProcessorUsage(usage), applied to memory usage
	// backends, so a null usage fails the same way.
	return IBMMemoryUsageBackend.newBackend(RETRIEVE_MEMORY_USAGE_WITH_PARAM.invoke(
		operatingSystemMXBean, usage.getHostUsage()
	));
}

public String getHardwareModel()
{
	// Reads the result through invokeString on the standard bean, again with no isSupported check.
	return GET_HARDWARE_MODEL.invokeString(operatingSystemMXBean);
}
}
