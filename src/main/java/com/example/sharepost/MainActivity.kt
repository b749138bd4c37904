/*
 * Shows a login form or a post composer, depending on whether a user name is stored in the "login"
 * preferences, and pre-fills the composer with text, an image or a video received through an
 * ACTION_SEND share. Logging in checks the credentials by calling me() on a fresh Api before
 * saving them. The composer loads the user's id, name, groups and topics, then uploads any image
 * or video and posts the text to the chosen feed or group. Media picked inside the app replaces
 * the shared media, and "Geen" hides both. Logging out clears the preferences, which switches back
 * to the login form.
 */
package com.example.sharepost

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(onLogin: (String, String) -> Unit) {
    // Both fields start empty; the button stays disabled until each is non-blank, and the values
    // are trimmed only when handed to onLogin.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Inloggen", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = user, onValueChange = { user = it },
            label = { Text("Gebruikersnaam") }, singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = pass, onValueChange = { pass = it },
            label = { Text("Wachtwoord") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = { onLogin(user.trim(), pass.trim()) },
            enabled = user.isNotBlank() && pass.isNotBlank()
        ) { Text("Inloggen") }
    }
}

@Composable
fun Picker(label: String, options: List<Pair<Int?, String>>, selected: Int?, onSelect: (Int?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // Shows the name of the option whose id equals selected, falling back to the first
            // option, so options must not be empty. For example, selected = null with a first
            // entry of (null, "kies…") shows "Plaatsen in: kies…".
            Text(label + ": " + (options.firstOrNull { it.first == selected }?.second ?: options.first().second))
        }
        // Choosing an item or dismissing the menu both set open back to false.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onSelect(id); open = false })
            }
        }
    }
}

@Composable
fun ComposeScreen(
    api: Api, sharedText: String, sharedImg: File?, sharedMime: String, sharedVid: Uri?, onLogout: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var userId by remember { mutableIntStateOf(0) }
    var userName by remember { mutableStateOf("") }
    var groups by remember { mutableStateOf<List<Option>>(emptyList()) }
    var topics by remember { mutableStateOf<List<Option>>(emptyList()) }
    // null means nothing chosen yet and keeps the send button disabled; 0 is sent to post() as a
    // null group.
    var destId by remember { mutableStateOf<Int?>(null) } // 0 = mijn feed
    var topicId by remember { mutableStateOf<Int?>(null) }
    var title by remember { mutableStateOf("") }
    // Keyed on sharedText, so a different shared text resets the field instead of keeping earlier
    // edits.
    var text by remember(sharedText) { mutableStateOf(sharedText) }
    var status by remember { mutableStateOf("") }
    // met de picker gekozen media gaat voor; noneChosen verbergt ook de gedeelde media
    var pickedImg by remember { mutableStateOf<File?>(null) }
    var pickedVid by remember { mutableStateOf<Uri?>(null) }
    // Keyed on the shared media, so newly shared media is shown again even after "Geen" was
    // pressed.
    var noneChosen by remember(sharedImg, sharedVid) { mutableStateOf(false) }
    val hasPicked = pickedImg != null || pickedVid != null
    // With a shared image and a picked video, hasPicked is true, so eImg becomes null and eVid is
    // the picked video; noneChosen overrides both to null.
    val eImg = if (noneChosen) null else (pickedImg ?: if (hasPicked) null else sharedImg)
    val eVid = if (noneChosen) null else (pickedVid ?: if (hasPicked) null else sharedVid)
    // Picked images are always re-encoded as JPEG below, so only shared images keep the type from
    // the share intent.
    val imageMime = if (pickedImg != null) "image/jpeg" else sharedMime

    // The callback gets null when the user cancels, which leaves the current selection unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            noneChosen = false
            // A missing type becomes "", so such a file is treated as an image.
            val mime = ctx.contentResolver.getType(uri) ?: ""
            if (mime.startsWith("video/")) { pickedVid = uri; pickedImg = null }
            else { scope.launch(Dispatchers.IO) {
                runCatching {
                    val stream = ctx.contentResolver.openInputStream(uri)
                    // If the data can't be decoded, decodeStream returns null and the compress
                    // call throws, which runCatching turns into the error status.
                    val bmp = BitmapFactory.decodeStream(stream)
                    stream?.close()
                    val out = File.createTempFile("home", ".jpg", ctx.cacheDir)
                    // Re-encodes at JPEG quality 85 into a temp file in the app cache.
                    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    // Picking an image clears any picked video, so only one picked medium is
                    // active.
                    pickedImg = out; pickedVid = null
                }.onFailure { status = "Fout: afbeelding niet te lezen" } }
            } }
    }

    // load user + options
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // userId stays 0 until me() answers, which keeps the send button disabled.
            userId = api.me()
            userName = api.displayName
            // groups() needs the id from me(), so these calls must stay in this order; names are
            // sorted case-insensitively.
            groups = api.groups(userId).sortedBy { it.name.lowercase() }
            topics = api.topics()
        }
    }

    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Image(painterResource(id = R.drawable.logo), contentDescription = "Example Studio",
            modifier = Modifier.height(96.dp).align(Alignment.CenterHorizontally))
        if (userName.isNotEmpty()) Text("Hoi " + userName, modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleMedium)

        // The null entry comes first so that the Picker fallback shows "kies…" until a destination
        // is picked.
        Picker("Plaatsen in", listOf<Pair<Int?, String>>(null to "kies…", 0 to "Mijn feed") + groups.map { it.id to it.name }, destId) { destId = it }
        // The topic picker appears only after topics have loaded; null means no topic.
        if (topics.isNotEmpty()) Picker("Onderwerp", listOf<Pair<Int?, String>>(null to "Geen onderwerp") + topics.map { it.id to it.name }, topicId) { topicId = it }

        OutlinedTextField(title, { title = it }, label = { Text("Titel (optioneel)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(text, { text = it }, label = { Text("Tekst") }, modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp))

        val attached = eImg != null || eVid != null
        if (eImg != null) Text("1 afbeelding toegevoegd")
        if (eVid != null) Text("1 video toegevoegd (wordt eerst verkleind)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }) {
                Text(if (!attached) "Foto of video kiezen" else "Andere kiezen")
            }
            // Setting noneChosen hides the shared media too; the picker callback clears the flag
            // when new media is chosen.
            if (attached) TextButton(onClick = { noneChosen = true; pickedImg = null; pickedVid = null }) { Text("Geen") }
        }

        Button(
            enabled = !busy && userId != 0 && destId != null && (text.isNotBlank() || eImg != null || eVid != null),
            onClick = {
                busy = true; status = "Bezig met plaatsen…"
                scope.launch(Dispatchers.IO) {
                    // Held outside the try so the converted video file is deleted on both the
                    // success and the failure path.
                    var media: File? = null
                    try {
                        if (eVid != null) media = videoToFile(ctx, eVid)
                        // The enabled check guarantees destId is non-null whenever this click
                        // runs.
                        val gid = destId!!
                        val mediaIds = listOfNotNull(eImg?.let { api.upload(it, imageMime) })
                        val videoIds = listOfNotNull(media?.let { api.uploadVideo(it) })
                        // For title "Hi" and text "there", content becomes "Hi\n\nthere"; a blank
                        // title leaves only the trimmed text.
                        val content = if (title.isBlank()) text.trim() else title.trim() + "\n\n" + text.trim()
                        val activityId = api.post(content, if (gid == 0) null else gid, topicId, mediaIds, userId, videoIds)
                        // A poster is set only for a posted video, and only when both a video id
                        // for the activity and a poster are returned.
                        if (media != null) api.videoIdForActivity(activityId)?.let { videoId ->
                            videoPoster(ctx, media)?.let { api.setVideoPoster(videoId, it) }
                        }
                        media?.delete()
                        withContext(Dispatchers.Main) {
                            // noneChosen is set so that the shared media is not attached again to
                            // the next post.
                            text = ""; title = ""; pickedImg = null; pickedVid = null; noneChosen = true
                            busy = false; status = "Geplaatst — staat op " + (if (gid == 0) "Mijn feed" else "de groep") + "!"
                        }
                    } catch (e: Exception) {
                        media?.delete()
                        // An exception whose message is "net" is shown as an unreachable server;
                        // any other message is prefixed with "Fout: ".
                        withContext(Dispatchers.Main) { busy = false; status = if (e.message == "net") "Kan server niet bereiken" else "Fout: " + (e.message ?: "?") }
                    }
                }
            },
        ) { Text("Verzendt bericht") }

        if (status.isNotEmpty()) Text(status)
        TextButton(onClick = onLogout) { Text("Uitloggen") }
        Spacer(Modifier.height(24.dp))
        // The year is read from the device clock on every composition.
        Text("© " + Calendar.getInstance().get(Calendar.YEAR) + " Example Studio", style = MaterialTheme.typography.bodySmall)
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These defaults stay in place when the activity was not started by a share.
        var sharedText = ""
        var sharedImg: File? = null
        var sharedMime = ""
        var sharedVid: Uri? = null
        if (intent.action == Intent.ACTION_SEND) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            val type = intent.type ?: ""
            val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            // A shared image is turned into a file before the UI is built, while a shared video
            // stays a Uri until sending.
            if (uri != null && type.startsWith("image/")) { sharedImg = shrinkImage(this, uri); sharedMime = type }
            if (uri != null && type.startsWith("video/")) sharedVid = uri
        }
        val prefs = getSharedPreferences("login", MODE_PRIVATE)
        setContent {
            MaterialTheme {
                // The initial value comes from the preferences; null shows the login form.
                var user by remember { mutableStateOf(prefs.getString("user", null)) }
                val u = user
                if (u == null) LoginScreen { name, pass ->
                    lifecycleScope.launch {
                        try {
                            // me() serves as the credential check: if it throws, nothing is stored
                            // and the message is shown in a toast.
                            withContext(Dispatchers.IO) { Api(name, pass).me() }
                            prefs.edit().putString("user", name).putString("pass", pass).apply()
                            user = name
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, e.message ?: "?", Toast.LENGTH_LONG).show()
                        }
                    }
                } else ComposeScreen(remember(u) { Api(u, prefs.getString("pass", "")!!) }, sharedText, sharedImg, sharedMime, sharedVid) {
                    // Clearing the preferences removes both user and password, and setting user to
                    // null shows the login form again.
                    prefs.edit().clear().apply()
                    user = null
                }
            }
        }
    }
}
