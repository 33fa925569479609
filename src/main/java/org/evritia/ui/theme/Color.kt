package org.evritia.ui.theme

import androidx.compose.ui.graphics.Color

val MeshSuccess = Color(0xFF2E7D32)
val MeshWarning = Color(0xFFE65100)
val MeshNeutral = Color(0xFF616161)
val MeshError = Color(0xFFC62828)
val MeshInfo = Color(0xFF0277BD)
