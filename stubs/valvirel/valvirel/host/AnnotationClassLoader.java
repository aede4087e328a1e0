// Stand-in for the container VM's loader of annotation types read by the guest's reflection.
package valvirel.host;

import java.net.URL;

import valvirel.host.jvc.ContainerReference;

public class AnnotationClassLoader extends ClassLoaderBackend {
  public AnnotationClassLoader(URL[] classpath, ContainerReference containerReference) {
    super(classpath, containerReference);
  }
}
