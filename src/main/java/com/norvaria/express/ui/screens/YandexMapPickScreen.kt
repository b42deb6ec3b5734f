package com.norvaria.express.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.search.Address
import com.yandex.mapkit.search.Response
import com.yandex.mapkit.search.SearchFactory
import com.yandex.mapkit.search.SearchManagerType
import com.yandex.mapkit.search.SearchOptions
import com.yandex.mapkit.search.SearchType
import com.yandex.mapkit.search.Session
import com.yandex.mapkit.search.ToponymObjectMetadata

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private const val TAG_MAP_PICK = "MAP_PICK"

// Tashkent centre, where the picker opens.
private val START_POINT = Point(41.3111, 69.2797)
private const val PICK_ZOOM = 16f

/**
 * The address as "first line\nrest": the narrowest part (a house number keeps its street with
 * it) first, the wider parts after it from the city down; the country is left out. Null when
 * there is no address.
 */
internal fun compactAddress(meta: ToponymObjectMetadata?): String? {
    val address = meta?.address ?: return null
    val components = address.components
        .filter { it.name.isNotBlank() && Address.Component.Kind.COUNTRY !in it.kinds }
    if (components.isEmpty()) return address.formattedAddress.takeIf { it.isNotBlank() }

    val head = if (components.size > 1 && Address.Component.Kind.HOUSE in components.last().kinds) 2 else 1
    val first = components.takeLast(head).joinToString(", ") { it.name.trim() }
    val rest = components.dropLast(head).joinToString(", ") { it.name.trim() }
    return if (rest.isEmpty()) first else "$first\n$rest"
}

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

// Callers check the permission first.
@SuppressLint("MissingPermission")
private suspend fun lastKnownPoint(client: FusedLocationProviderClient): Point? =
    suspendCancellableCoroutine { cont ->
        val resumer = LastKnownLocationResumer(cont)
        client.lastLocation
            .addOnSuccessListener(SuccessListenerAdapter { resumer(it as? Location) })
            .addOnFailureListener(LastKnownFailureHandler(cont))
    }

@SuppressLint("MissingPermission")
private suspend fun freshPoint(client: FusedLocationProviderClient): Point? =
    suspendCancellableCoroutine { cont ->
        val cts = CancellationTokenSource()
        // Leaving the screen cancels the request, not just the wait for it.
        cont.invokeOnCancellation(CancelTokenOnCancel(cts))
        val resumer = FreshPointResumer(cont)
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener(SuccessListenerAdapter { resumer(it as? Location) })
            .addOnFailureListener(FreshPointFailureHandler(cont))
    }

/**
 * The delivery point is the camera's centre; its address comes from a reverse search each time
 * the camera stops, or from a picked suggestion. Confirm hands both back through onPicked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YandexMapPickScreen(
    onBack: () -> Unit,
    onPicked: (lat: Double, lng: Double, address: String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Swiping is off, so the sheet is only hidden on the way back.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.Expanded,
        skipHiddenState = false,
    )
    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)
    val snackbarHostState = scaffoldState.snackbarHostState

    val mapView = remember { MapView(context) }
    val searchManager = remember {
        SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED)
    }

    var center by remember { mutableStateOf(START_POINT) }
    var address by remember { mutableStateOf("") }
    // Sessions are held here: MapKit cancels a search whose session is no longer referenced.
    var reverseSession by remember { mutableStateOf<Session?>(null) }
    var suggestSession by remember { mutableStateOf<Session?>(null) }
    val liveSuggest = remember { mutableStateOf(emptyList<LiveSuggestUi>()) }
    val liveSuggestLoading = remember { mutableStateOf(false) }
    val liveSuggestListener = remember { LiveSuggestSearchListener(liveSuggest, liveSuggestLoading) }

    val reverseListener = remember {
        object : Session.SearchListener {
            override fun onSearchResponse(response: Response) {
                val found = response.collection.children.firstNotNullOfOrNull { item ->
                    compactAddress(item.obj?.metadataContainer?.getItem(ToponymObjectMetadata::class.java))
                }
                address = found?.replace("\n", ", ").orEmpty()
            }

            override fun onSearchError(error: com.yandex.runtime.Error) {
                Log.e(TAG_MAP_PICK, error.toString())
                // The old address belongs to the old point, so it is not kept.
                address = ""
            }
        }
    }

    // MapKit holds camera listeners weakly, so this one is remembered.
    val cameraListener = remember {
        object : CameraListener {
            override fun onCameraPositionChanged(
                map: com.yandex.mapkit.map.Map,
                cameraPosition: CameraPosition,
                cameraUpdateReason: CameraUpdateReason,
                finished: Boolean,
            ) {
                // Only a camera at rest is looked up, not every frame of a drag.
                if (!finished) return
                center = cameraPosition.target
                reverseSession?.cancel()
                reverseSession = searchManager.submit(
                    cameraPosition.target,
                    cameraPosition.zoom.toInt(),
                    SearchOptions().setSearchTypes(SearchType.GEO.value),
                    reverseListener,
                )
            }
        }
    }

    DisposableEffect(mapView) {
        val map = mapView.mapWindow.map
        map.addCameraListener(cameraListener)
        // Moved after the listener is added, so the start point gets its address too.
        map.move(CameraPosition(START_POINT, PICK_ZOOM, 0f, 0f))
        CameraListenerDisposable(mapView, cameraListener)
    }

    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Left while still started: ON_STOP will not reach the map any more.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
        }
    }

    fun moveCamera(point: Point) {
        mapView.mapWindow.map.move(
            CameraPosition(point, PICK_ZOOM, 0f, 0f),
            Animation(Animation.Type.SMOOTH, 0.5f),
            null,
        )
    }

    fun onAddressTyped(text: String) {
        address = text
        // The user's own text wins over a lookup still on its way.
        reverseSession?.cancel()
        suggestSession?.cancel()
        if (text.isBlank()) {
            liveSuggest.value = emptyList()
            liveSuggestLoading.value = false
            return
        }
        liveSuggestLoading.value = true
        suggestSession = searchManager.submit(
            text,
            Geometry.fromPoint(center),
            SearchOptions().setSearchTypes(SearchType.GEO.value),
            liveSuggestListener,
        )
    }

    fun onSuggestionPicked(suggestion: LiveSuggestUi) {
        suggestSession?.cancel()
        liveSuggest.value = emptyList()
        liveSuggestLoading.value = false
        address = if (suggestion.subtitle.isEmpty()) suggestion.title
        else "${suggestion.title}, ${suggestion.subtitle}"
        moveCamera(suggestion.point)
    }

    // Last known location first, a fresh one only when there is none. Any failure, Google Play
    // services missing included, ends in the not-found snackbar.
    fun locate() {
        scope.launch {
            val point = try {
                val client = LocationServices.getFusedLocationProviderClient(context)
                lastKnownPoint(client) ?: freshPoint(client)
            } catch (e: Exception) {
                Log.e(TAG_MAP_PICK, "location failed", e)
                null
            }
            if (point != null) moveCamera(point) else LocationNotFoundSnackbar(snackbarHostState).show()
        }
    }

    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) locate()
        else scope.launch { LocationEnableSnackbar(snackbarHostState).show() }
    }

    fun checkSettingsThenLocate() {
        try {
            val request = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build())
                .build()
            LocationServices.getSettingsClient(context)
                .checkLocationSettings(request)
                .addOnSuccessListener(SuccessListenerAdapter { locate() })
                .addOnFailureListener { e ->
                    // A resolvable failure asks the user to turn location on; any other one, or a
                    // dialog that cannot be shown, ends in the settings-failed snackbar.
                    try {
                        if (e !is ResolvableApiException) throw e
                        settingsLauncher.launch(IntentSenderRequest.Builder(e.resolution).build())
                    } catch (t: Exception) {
                        Log.e(TAG_MAP_PICK, "location settings failed", t)
                        scope.launch { LocationSettingsFailedSnackbar(snackbarHostState).show() }
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG_MAP_PICK, "location settings failed", e)
            scope.launch { LocationSettingsFailedSnackbar(snackbarHostState).show() }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted.values.any { it }) checkSettingsThenLocate()
        else scope.launch { LocationPermissionDeniedSnackbar(snackbarHostState).show() }
    }

    fun onMyLocation() {
        if (hasLocationPermission(context)) checkSettingsThenLocate()
        else permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }

    BottomSheetScaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = { Text("Manzilni tanlang") },
                navigationIcon = {
                    IconButton(onClick = { scope.launch { hideSheetThenBack(sheetState, onBack) } }) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        },
        sheetDragHandle = null,
        sheetSwipeEnabled = false,
        sheetContent = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                OutlinedTextField(
                    value = address,
                    onValueChange = { onAddressTyped(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Manzil") },
                    placeholder = { Text("Manzilni qidiring") },
                    singleLine = true,
                    trailingIcon = {
                        if (liveSuggestLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                    }
                )

                liveSuggest.value.forEach { suggestion ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSuggestionPicked(suggestion) }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(suggestion.title, style = MaterialTheme.typography.bodyLarge)
                        if (suggestion.subtitle.isNotEmpty()) {
                            Text(
                                suggestion.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                Button(
                    onClick = { onPicked(center.latitude, center.longitude, address.trim()) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF43A047),
                        contentColor = Color.White
                    )
                ) {
                    Text("Tasdiqlash")
                }
            }
        }
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
        ) {
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

            // The pin marks the camera's centre, which is the point confirm sends.
            Icon(
                imageVector = Icons.Default.Place,
                contentDescription = "Tanlangan nuqta",
                tint = Color(0xFFE53935),
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(40.dp)
            )

            SmallFloatingActionButton(
                onClick = { onMyLocation() },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) {
                Icon(imageVector = Icons.Default.MyLocation, contentDescription = "Mening joylashuvim")
            }
        }
    }
}
