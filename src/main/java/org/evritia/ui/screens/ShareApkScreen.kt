package org.evritia.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import org.evritia.ui.theme.MeshError

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareApkScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Share App", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            Text("Send EvriTia to a friend nearby over any app that takes files; they can install it without internet.")
            Spacer(Modifier.height(16.dp))
            Button(onClick = { error = shareInstalledApk(context) }, modifier = Modifier.fillMaxWidth()) {
                Text("Share EvriTia APK")
            }
            error?.let { Text(it, color = MeshError) }
        }
    }
}

/** Offers the installed APK to the system share sheet; returns an error text, or null. */
private fun shareInstalledApk(context: Context): String? = try {
    val apk = File(context.cacheDir, "apk/EvriTia.apk")
    apk.parentFile?.mkdirs()
    File(context.applicationInfo.sourceDir).copyTo(apk, overwrite = true)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/vnd.android.package-archive")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Share EvriTia"))
    null
} catch (e: Exception) {
    "Could not share the app: ${e.message}"
}
