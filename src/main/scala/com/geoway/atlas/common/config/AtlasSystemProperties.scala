package com.geoway.atlas.common.config

object AtlasSystemProperties {

  /**
   * A JVM system property, read by name, with a default where it is not set.
   */
  class SystemProperty(name: String, default: String) {
    def get(): String = System.getProperty(name, default)
  }

}
