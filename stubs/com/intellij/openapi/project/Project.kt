// Stand-in for the host's project: a project folder.
package com.intellij.openapi.project

import java.nio.file.Path

/**
 * basePath here is a non-null Path; the platform's Project gives a nullable String.
 */
class Project(val basePath: Path)
