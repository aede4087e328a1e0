// Stand-in for the container VM's handle on a container.
package valvirel.host.jvc;

public final class ContainerReference {

	private final Container container;

	ContainerReference(Container container) {
		this.container = container;
	}

	public Container dereference() {
		return container;
	}
}
