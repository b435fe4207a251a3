// Stand-in for the host IDE platform's project handle (com.intellij.openapi.project).
package com.intellij.openapi.project

interface Project
