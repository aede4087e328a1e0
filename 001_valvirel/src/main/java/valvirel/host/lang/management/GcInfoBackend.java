/*
 * Wraps the platform's extended garbage-collection info objects, which are reached only through
 * reflective accessors, and turns their results into plain values or backend arrays. Each accessor
 * is a static field built on first use and then reused, and all of them are created under the JMX
 * self-test category. Memory-usage maps are turned into arrays ordered by the pool names that
 * GarbageCollectorMXBeanBackend reports, so callers find a pool by its position in that list
 * rather than by map key.
 */
package valvirel.host.lang.management;

import static valvirel.core.config.BuiltInSelfTest.JMX;
import static valvirel.host.zones.KernelClassVerifier.isKernelClass;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;

import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

final public class GcInfoBackend
{
private static MethodAccess<?> getId;
private static MethodAccess<?> getStartTime;
private static MethodAccess<?> getEndTime;
private static MethodAccess<Map> getMemoryUsageBeforeGc;
private static MethodAccess<Map> getMemoryUsageAfterGc;
private static MethodAccess<Map> getLastGcInfo;

private static FieldAccess<?> extAttributes;

public static Object[] extAttributes(final Object host)
{
	// Binds the extAttributes field accessor on the first call; later calls reuse the same
	// accessor.
	if(extAttributes == null)
		extAttributes = new FieldAccess(JMX, "com/sun/management/GcInfo.extAttributes");

	// The local variable shadows the static field of the same name, so the field has to be
	// qualified with the class name here.
	final Object[] extAttributes = (Object[]) GcInfoBackend.extAttributes.getObject(host);

	// The element check runs only while the self-test category is enabled; null elements are
	// skipped, and any non-null element whose class is not a kernel class triggers JMX.fail.
	if(extAttributes != null && JMX.isEnabled())
	{
		for(final Object hostAttribute: extAttributes)
		{
			if(hostAttribute != null && ! isKernelClass(hostAttribute.getClass()))
				JMX.fail("Invalid object type '" + hostAttribute.getClass() + "' for ext attribute");
		}
	}

	return extAttributes;
}

static Object getLastGcInfo(final GarbageCollectorMXBean host)
{
	if(getLastGcInfo == null)
		getLastGcInfo = new MethodAccess<Map>(
			JMX, "com/sun/management/GarbageCollectorMXBean.getLastGcInfo()Lcom/sun/management/GcInfo;");

	return getLastGcInfo.invoke(host);
}

public static long getId(final Object host)
{
	if(getId == null)
		getId = new MethodAccess(JMX, "com/sun/management/GcInfo.getId()J");

	return getId.invokeLong(host);
}

public static long getStartTime(final Object host)
{
	if(getStartTime == null)
		getStartTime = new MethodAccess(JMX, "com/sun/management/GcInfo.getStartTime()J");

	return getStartTime.invokeLong(host);
}

public static long getEndTime(final Object host)
{
	if(getEndTime == null)
		getEndTime = new MethodAccess(JMX, "com/sun/management/GcInfo.getEndTime()J");

	return getEndTime.invokeLong(host);
}

public static MemoryUsageBackend[] getMemoryUsageBeforeGc(final Object host)
{
	if(getMemoryUsageBeforeGc == null)
		getMemoryUsageBeforeGc = new MethodAccess<Map>(
			JMX, "com/sun/management/GcInfo.getMemoryUsageBeforeGc()Ljava/util/Map;");

	return getMemoryUsageBackends(getMemoryUsageBeforeGc.invoke(host));
}

public static MemoryUsageBackend[] getMemoryUsageAfterGc(final Object host)
{
	if(getMemoryUsageAfterGc == null)
		getMemoryUsageAfterGc = new MethodAccess<Map>(
			JMX, "com/sun/management/GcInfo.getMemoryUsageAfterGc()Ljava/util/Map;");

	return getMemoryUsageBackends(getMemoryUsageAfterGc.invoke(host));
}

private static MemoryUsageBackend[] getMemoryUsageBackends(final Map<String, MemoryUsage> hostMemoryUsages)
{
	// A null map from the host gives null, not an empty array.
	if(hostMemoryUsages == null)
		return null;

	final String[] poolNames = GarbageCollectorMXBeanBackend.getAllPoolNames();

	// The array is sized from the map while the loop walks the pool name list; when the two sizes
	// differ, failIfEnabled reports it.
	final MemoryUsageBackend[] backendArray = new MemoryUsageBackend[hostMemoryUsages.size()];

	if(backendArray.length != poolNames.length)
		JMX.failIfEnabled("GcInfo data does not match");

	// Slot i holds the usage for poolNames[i], so the order follows getAllPoolNames and not map
	// iteration; with pools "A" and "B", index 0 holds the entry for "A". A missing entry is
	// reported, and getBackend is then called with null.
	for(int i = 0; i < poolNames.length; ++i)
	{
		final MemoryUsage hostMemoryUsage = hostMemoryUsages.get(poolNames[i]);

		if(hostMemoryUsage == null)
			JMX.failIfEnabled("MemoryUsage not found");

		backendArray[i] = MemoryUsageBackend.getBackend(hostMemoryUsage);
	}

	return backendArray;
}
}
