// Stand-in for the host's extension area: reads the plug-in descriptors on the class path
// (META-INF/plugin.xml, and the stand-in host's own META-INF/host.xml) and instantiates the classes
// that they register under an extension point.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Each read of extensionList creates new instances, unlike the platform, which returns the same
 * instance of each registered extension.
 */
class ExtensionPointName<T : Any>(val name: String) {
  /** A new instance of every `implementation` registered under this extension point. */
  val extensionList: List<T>
    get() = extensionElements(name).map { instantiate(it.getValue("implementation")) }
}

/**
 * The attributes of every element registered as `<X …/>` under `<extensions defaultExtensionNs="ns">`,
 * for the extension point `ns.X`, in the order of the descriptors.
 */
fun extensionElements(epName: String): List<Map<String, String>> {
  val loader = Thread.currentThread().contextClassLoader ?: ExtensionPointName::class.java.classLoader
  val result = mutableListOf<Map<String, String>>()
  for (resource in listOf("META-INF/plugin.xml", "META-INF/host.xml")) {
    for (url in loader.getResources(resource)) {
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val extensions = document.getElementsByTagName("extensions")
      for (i in 0 until extensions.length) {
        val area = extensions.item(i) as Element
        val ns = area.getAttribute("defaultExtensionNs")
        val children = area.childNodes
        for (j in 0 until children.length) {
          val element = children.item(j) as? Element ?: continue
          if ("$ns.${element.tagName}" != epName) continue
          val attributes = element.attributes
          result += (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
        }
      }
    }
  }
  return result
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> instantiate(className: String): T =
  Class.forName(className).getDeclaredConstructor().newInstance() as T
