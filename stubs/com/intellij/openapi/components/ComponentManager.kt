// Stand-in for the IDE's component container: each service is made once, from its constructor that takes the container.
package com.intellij.openapi.components

open class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  fun <T> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.constructors.single().newInstance(this) })
}

inline fun <reified T> ComponentManager.service(): T = getService(T::class.java)
