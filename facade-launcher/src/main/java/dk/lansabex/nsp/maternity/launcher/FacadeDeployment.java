package dk.lansabex.nsp.maternity.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

/**
 * What a WAR and its web.xml would give the host for one deployment: its context path, context
 * parameters, listeners (in start order), filters in front of everything, and the JAX-RS resource
 * and provider classes. FacadeServer adds Weld before the listeners and RESTEasy after them.
 */
public final class FacadeDeployment {

  final String name;
  final String contextPath;
  final Map<String, String> parameters = new LinkedHashMap<>();
  final List<Class<? extends EventListener>> listeners = new ArrayList<>();
  final Map<String, Class<? extends Filter>> filters = new LinkedHashMap<>();
  final List<Class<?>> resources = new ArrayList<>();
  final List<Class<?>> providers = new ArrayList<>();

  public FacadeDeployment(String name, String contextPath) {
    this.name = name;
    this.contextPath = contextPath;
  }

  public FacadeDeployment parameter(String name, String value) {
    parameters.put(name, value);
    return this;
  }

  @SafeVarargs
  public final FacadeDeployment listeners(Class<? extends EventListener>... classes) {
    listeners.addAll(Arrays.asList(classes));
    return this;
  }

  public FacadeDeployment filter(String name, Class<? extends Filter> filter) {
    filters.put(name, filter);
    return this;
  }

  public FacadeDeployment resources(List<Class<?>> classes) {
    resources.addAll(classes);
    return this;
  }

  public FacadeDeployment providers(List<Class<?>> classes) {
    providers.addAll(classes);
    return this;
  }

  public String getContextPath() {
    return contextPath;
  }

  public List<Class<?>> getResources() {
    return resources;
  }
}
