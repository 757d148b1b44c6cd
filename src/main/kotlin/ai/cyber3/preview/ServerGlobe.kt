/*
 * Draws an interactive globe of VPN nodes on a Compose Canvas, and lists the same nodes as
 * selectable rows. ServerGlobe loads land dots and country outlines off the main thread. It
 * projects them through a camera built from camLon/camLat and the zoom kept in GlobeControl, and
 * it hit-tests taps against that same projection to set st.vpnNode. A change of st.vpnNode starts
 * a flight arc and moves the camera, either by easing toward a GlobeAim target in a per-frame loop
 * (when IS_VZ) or through a cancellable tween job. Node and country labels share one list of
 * placed rectangles, so a later label skips a spot already taken, and the legend and ServerList
 * read speed results from GlobeProbe and GlobeStats.
 */
package ai.cyber3.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

// ── Globul serverelor: puncte de uscat, contururi de țări, nodurile VPN și vitezele măsurate. ──

/** Eticheta unei țări pe glob: codul, câte servere are și centrul lor. */
class CountryLabel(val code: String, val count: Int, val lat: Double, val lon: Double)

/** Centrele de date din GlobeProbe.dcHost, cu textele orașelor din tabelele Loc. Fără IP fix:
 *  adresele vin din lista serverului (fetchHealthyNodes), care înlocuiește nodurile după nume. */
internal val BUILTIN_GLOBE_NODES: List<GlobeNode> = listOf(
    GlobeNode("vpn-1", "Germania · Nürnberg", "DE", 49.45, 11.08, ""),
    GlobeNode("vpn-2", "Germania · Falkenstein", "DE", 50.48, 12.37, ""),
    GlobeNode("vpn-fi1", "Finlanda · Helsinki", "FI", 60.17, 24.94, ""),
    GlobeNode("vpn-us1", "SUA · Coasta de Est", "US", 39.04, -77.49, ""),
    GlobeNode("vpn-us2", "SUA · Coasta de Vest", "US", 45.52, -122.99, ""),
    GlobeNode("vpn-sg1", "Singapore", "SG", 1.35, 103.82, ""),
)

/** Lista curentă a nodurilor (registrul: cele încorporate + cele primite de la server). */
internal val GLOBE_NODES: List<GlobeNode> get() = GlobeNodeRegistry.nodes

/** Longitudinea echivalentă cu [to] cea mai apropiată de [from] (drumul scurt, fără ocolul globului). */
internal fun shortestLon(from: Float, to: Float): Float = from + (((to - from) % 360f + 540f) % 360f - 180f)

/** Raza globului la zoom 1 (px): 92% din jumătatea spațiului lăsat liber de panourile laterale
 *  ([insL], [insR], px) și de marginile [inset] (citite ca px la densitatea 1). */
internal fun globeScale(insL: Float, insR: Float, inset: GlobeInset?, w: Int, h: Int): Float {
    // A null inset is treated as an all-zero GlobeInset, so callers may omit it.
    val i = inset ?: GlobeInset()
    // Worked case: w=800, h=600, insL=200, no inset gives min(600, 600) = 600, halved to 300,
    // times 0.92 = 276 px. The 40 px floor keeps a tiny window at 18.4 px instead of a zero or
    // negative radius.
    return minOf(w - insL - insR - i.start.value - i.end.value, h - i.top.value - i.bottom.value).coerceAtLeast(40f) / 2f * 0.92f
}

/**
 * Center of the free area left by the side panels and insets. Tap handling and drawing both call
 * it, so hit-testing matches what is drawn. With w=800, h=600, insL=200 and no inset it gives (200
 * + 600/2, 0 + 600/2) = (500, 300).
 */
private fun globeCenter(insL: Float, insR: Float, inset: GlobeInset?, w: Float, h: Float): Offset {
    val i = inset ?: GlobeInset()
    return Offset(insL + i.start.value + (w - insL - insR - i.start.value - i.end.value) / 2f, i.top.value + (h - i.top.value - i.bottom.value) / 2f)
}

// lat/lon (grade) → punct pe sfera unitate, ca în WorldOutlines: x=cos(lon)cos(lat), y=sin(lat), z=sin(lon)cos(lat)
private fun xyz(lat: Double, lon: Double): FloatArray {
    val la = Math.toRadians(lat); val lo = Math.toRadians(lon)
    return floatArrayOf((cos(la) * cos(lo)).toFloat(), sin(la).toFloat(), (cos(la) * sin(lo)).toFloat())
}

/** „acum”, „acum 5 min”, „acum 2 h” pentru un moment în ms. */
internal fun globeAgo(at: Long): String {
    // Integer division floors, so 59.9 minutes reads as 59 min and 125 minutes as 2 h. A moment in
    // the future gives a negative m, which falls into the first branch.
    val m = (System.currentTimeMillis() - at) / 60_000
    return when { m < 1 -> t("acum"); m < 60 -> String.format(t("acum %d min"), m); else -> String.format(t("acum %d h"), m / 60) }
}

/** Numele de afișat al serverului ales ("" = automat). */
internal fun vpnNodeLabel(name: String): String =
    if (name.isBlank()) t("Automat (cel mai liber)") else GLOBE_NODES.firstOrNull { it.name == name }?.let { t(it.city) } ?: name

/** Viteza unui nod: „↓ 120 ↑ 30 Mbps · 25 ms” sau „încă nemăsurat”. */
internal fun globeSpeed(name: String): String {
    // No probe result for this name returns the not-yet-measured text right away.
    val s = GlobeProbe.label(name) ?: return t("încă nemăsurat")
    // The speed part is left out unless a positive download was measured; the upload figure is
    // shown next to it even when zero.
    val sp = if (s.down > 0) "↓ ${GlobeProbe.fmt(s.down)} ↑ ${GlobeProbe.fmt(s.up)} Mbps" else ""
    // Empty parts are dropped before joining. For example, down=0 and ms=25 gives just "25 ms",
    // and if both parts are missing the result is an empty string.
    return listOf(sp, if (s.ms >= 0) "${s.ms} ms" else "").filter { it.isNotEmpty() }.joinToString(" · ")
}

/**
 * Globul serverelor. Tragere = rotire (pe VZ mută ținta), Ctrl + rotița (pe VZ rotița) = zoom,
 * clic pe un nod = alege serverul (st.vpnNode, sincronizat cu contul). Animația live (rotirea
 * lentă, zborul spre noul server) rulează doar cât VzLive.on.
 */
@Composable
internal fun ServerGlobe(
    st: AppState, modifier: Modifier = Modifier, ctrl: GlobeControl = remember { GlobeControl() },
    insL: Float = 0f, insR: Float = 0f, inset: GlobeInset? = null,
) {
    val scope = rememberCoroutineScope()
    // The target the camera eases toward in the IS_VZ live loop; drag, tap-selection and idle spin
    // all move it, never the camera directly.
    val aim = remember { GlobeAim() }
    val camLon = remember { androidx.compose.runtime.mutableFloatStateOf(aim.lon) }
    val camLat = remember { androidx.compose.runtime.mutableFloatStateOf(aim.lat) }
    // Handle of the current non-VZ camera tween. It is kept here so a new selection can cancel it,
    // and it is also handed to both gesture handlers.
    val animJob = remember { mutableStateOf<Job?>(null) }
    // Written once per frame by the live loop. The Canvas reads it, and that read is what makes
    // the globe redraw while animating.
    val tick = remember { mutableLongStateOf(0L) }
    // Active selection arcs; each is dropped 800 ms after its duration ends.
    val flights = remember { mutableStateListOf<GlobeFlight>() }
    // Flat x,y,z triples on the unit sphere. The array stays empty until the IO load finishes, so
    // the first frames draw no land.
    val dots by produceState(FloatArray(0)) { value = withContext(Dispatchers.IO) { serverGlobeLandDots() } }
    val outlines by produceState(emptyList<FloatArray>()) { value = withContext(Dispatchers.IO) { loadWorldOutlines() } }
    // derivat: compoziția se reia doar la trecerea pragului, nu la fiecare cadru de zoom
    val hiWanted by remember(ctrl) { derivedStateOf { ctrl.zoom.floatValue >= 2.2f } }
    // Keyed on hiWanted, so the load starts the first time zoom crosses 2.2. The state value
    // survives the restart, and the isEmpty check means zooming back and forth never reloads.
    val outlinesHi by produceState(emptyList<FloatArray>(), hiWanted) {
        if (hiWanted && value.isEmpty()) value = withContext(Dispatchers.IO) { serverGlobeWorldOutlinesHi() }
    }
    val nodes = GLOBE_NODES
    val healthy = GlobeNodeRegistry.healthy
    val sel = st.vpnNode

    // Vitezele (GlobeProbe) cât globul e afișat; lista serverelor sănătoase, reîmprospătată.
    DisposableEffect(Unit) { GlobeProbe.attach(); ServerGlobeProbeDisposable() }
    // First fetch at once, then every 5 minutes (300 000 ms); it stops when the globe leaves
    // composition.
    LaunchedEffect(Unit) { while (true) { fetchHealthyNodes(); delay(300_000) } }
    LaunchedEffect(st.vpnStatus) { GlobeProbe.tunnelUp = st.vpnStatus == Vpn.Status.UP }

    // Serverul ales: globul zboară la el; de la cel vechi pornește un arc (GlobeFlight).
    var prevSel by remember { mutableStateOf(sel) }
    // Re-runs when the selection or the node list changes. An arc needs both ends to be known
    // nodes and to differ, and prevSel is updated before the early return, so an unknown selection
    // still becomes the next origin.
    LaunchedEffect(sel, nodes) {
        val b = nodes.firstOrNull { it.name == sel }
        val a = nodes.firstOrNull { it.name == prevSel }
        if (a != null && b != null && a != b) flights.add(GlobeFlight(a, b, System.currentTimeMillis(), 1600))
        prevSel = sel
        if (b == null) return@LaunchedEffect
        if (IS_VZ) {
            // shortestLon makes the target longitude lie within 180° of the current one. For
            // example, aim 170 and node -170: (-340 % 360 + 540) % 360 - 180 = 20, so the target
            // becomes 190 and the camera turns 20° instead of 340°.
            aim.lon = shortestLon(aim.lon, b.lon.toFloat()); aim.lat = b.lat.toFloat()
            // Zooms in to at least 1.6 but never out; a larger target the user set is kept.
            ctrl.zoomTarget.floatValue = maxOf(ctrl.zoomTarget.floatValue, 1.6f)
        } else {
            animJob.value?.cancel()
            // The tween writes camLon, camLat and zoom directly; any earlier tween was cancelled
            // just above, so two never fight over the camera.
            animJob.value = scope.launch { animateCameraTween(b, camLon, camLat, ctrl.zoom) }
        }
    }

    // Bucla live: pe VZ camera urmează ținta (și se rotește lent în repaus); arcele se animă.
    LaunchedEffect(Unit) {
        while (true) {
            // Suspends, without using frames, until live animation is on and there is something to
            // animate. On non-VZ this is only while arcs exist, since the camera there is moved by
            // the tween job.
            snapshotFlow { VzLive.on && (IS_VZ || flights.isNotEmpty()) }.first { it }
            // Waits for the next frame, so the loop takes at most one step per frame.
            withFrameMillis { }
            val now = System.currentTimeMillis()
            if (IS_VZ) {
                // After 8 s without a touch the target drifts 0.04° per frame, about 2.4°/s at 60
                // frames per second.
                if (now - ctrl.lastTouch.longValue > 8000) aim.lon += 0.04f
                // Exponential easing that closes 12% of the remaining gap each frame, so a 100°
                // gap becomes 88° after one frame. shortestLon unwraps the target so the camera
                // goes the short way around.
                camLon.floatValue += (shortestLon(camLon.floatValue, aim.lon) - camLon.floatValue) * 0.12f
                camLat.floatValue += (aim.lat - camLat.floatValue) * 0.12f
                // Zoom eases the same way at 15% per frame toward the zoom target.
                ctrl.zoom.floatValue += (ctrl.zoomTarget.floatValue - ctrl.zoom.floatValue) * 0.15f
            }
            // A 1600 ms flight is removed 2400 ms after it started, so the finished arc stays
            // briefly on screen.
            flights.removeAll { now - it.start > it.dur + 800 }
            tick.longValue = now
        }
    }

    val tm = rememberTextMeasurer()
    // One label per country, placed at the mean of its nodes. The two DE nodes give count 2 at lat
    // (49.45 + 50.48) / 2 = 49.965 and lon (11.08 + 12.37) / 2 = 11.725.
    val labels = remember(nodes) {
        nodes.groupBy { it.country }.map { (cc, l) -> CountryLabel(cc, l.size, l.map { it.lat }.average(), l.map { it.lon }.average()) }
    }
    val selCountry = nodes.firstOrNull { it.name == sel }?.country ?: ""
    // Order matters because labels drawn first claim space in placed, and later labels that
    // overlap them are skipped.
    val labelOrder = labels.indices.sortedWith(
        ThenByCountryCode(ThenByCountryCountDescending(CountrySelectedComparator(labels, selCountry), labels), labels))
    // Unit-sphere positions in the same index order as nodes, shared by tap handling and drawing.
    val nodeXyz = remember(nodes) { nodes.map { xyz(it.lat, it.lon) } }

    // At high zoom the globe is larger than the box; clipping keeps it inside the card.
    Box(modifier.clipToBounds()) {
        Canvas(Modifier.fillMaxSize()
            .pointerInput(insL, insR, inset) {
                // Each gesture from first press to release is handled by serverGlobeTouchGesture.
                // The pointerInput keys restart it when the insets change, so it works with the
                // current geometry.
                awaitEachGesture { serverGlobeTouchGesture(ctrl, aim, scope, ctrl.lastTouch, animJob, insL, insR, inset, ctrl.zoom, camLon, camLat) }
            }
            .pointerInput(Unit) { awaitPointerEventScope { awaitTouchZoom(ctrl, ctrl.lastTouch, animJob, ctrl.zoom) } }
            .pointerInput(nodes, insL, insR, inset) {
                // Taps recompute center, radius and camera exactly as the draw block does, so the
                // hit test matches the picture.
                detectTapGestures { pos ->
                    val c = globeCenter(insL, insR, inset, size.width.toFloat(), size.height.toFloat())
                    val r = globeScale(insL, insR, inset, size.width, size.height) * ctrl.zoom.floatValue
                    val cam = VzCam(camLon.floatValue, camLat.floatValue)
                    // Only nodes on the visible side count. The nearest projected node wins if it
                    // is within 22 px: with candidates at 10 and 30 px the first is chosen, and if
                    // the nearest is 25 px the tap selects nothing.
                    nodes.indices.filter { val p = nodeXyz[it]; cam.depth(p[0], p[1], p[2]) > 0f }
                        .map { val p = nodeXyz[it]; it to hypot(c.x + cam.sx(p[0], p[2]) * r - pos.x, c.y - cam.sy(p[0], p[1], p[2]) * r - pos.y) }
                        .minByOrNull { it.second }?.takeIf { it.second < 22f }?.let { st.vpnNode = nodes[it.first].name }
                }
            }
        ) {
            // Reading tick here subscribes the draw pass to it, so every live-loop step triggers a
            // redraw.
            tick.longValue
            val c = globeCenter(insL, insR, inset, size.width, size.height)
            val zoom = ctrl.zoom.floatValue
            // Base radius times zoom; the same formula is used in the tap handler.
            val r = globeScale(insL, insR, inset, size.width.toInt(), size.height.toInt()) * zoom
            val cam = VzCam(camLon.floatValue, camLat.floatValue)
            // Screen y grows downward, so the camera's vertical coordinate is subtracted from the
            // center.
            fun px(x: Float, y: Float, z: Float) = Offset(c.x + cam.sx(x, z) * r, c.y - cam.sy(x, y, z) * r)

            drawCircle(Brush.radialGradient(listOf(C3.CardSoft, C3.BgBottom), c, r), r, c)
            drawCircle(C3.CardLine, r, c, style = Stroke(1.5f))
            // uscatul, ca puncte pe emisfera vizibilă
            val pts = ArrayList<Offset>(dots.size / 6)
            // Walks the flat triple array. The capacity of dots.size / 6 is half the points, a
            // guess for one visible hemisphere.
            var i = 0
            while (i < dots.size) {
                val x = dots[i]; val y = dots[i + 1]; val z = dots[i + 2]; i += 3
                if (cam.depth(x, y, z) > 0f) pts.add(px(x, y, z))
            }
            // Point size grows with the square root of zoom and is capped at 5: zoom 1 gives 1.8,
            // zoom 4 gives 3.6, and zoom 9 would give 5.4 but is cut to 5.
            drawPoints(pts, PointMode.Points, C3.Blue.copy(alpha = 0.45f), (1.8f * sqrt(zoom)).coerceAtMost(5f), StrokeCap.Round)
            // contururile țărilor (mai dese de aproape)
            val path = Path()
            // High-detail rings are used only when wanted and already loaded; otherwise the coarse
            // set is drawn, so zooming in never blanks the outlines.
            for (ring in if (hiWanted && outlinesHi.isNotEmpty()) outlinesHi else outlines) {
                // pen tells whether the previous vertex was drawn. A hidden vertex lifts the pen,
                // so no line is drawn across the far side, and first is set only when vertex 0 is
                // visible.
                var pen = false; var first: Offset? = null; var j = 0
                while (j < ring.size) {
                    val x = ring[j]; val y = ring[j + 1]; val z = ring[j + 2]
                    val vis = cam.depth(x, y, z) >= 0f
                    if (vis) { val p = px(x, y, z); if (pen) path.lineTo(p.x, p.y) else path.moveTo(p.x, p.y); if (j == 0) first = p }
                    pen = vis; j += 3
                }
                // The ring is closed back to its first vertex only if both its last and first
                // vertices were visible.
                if (pen) first?.let { path.lineTo(it.x, it.y) }
            }
            // All rings go into one path and are drawn with a single call.
            drawPath(path, C3.Muted.copy(alpha = 0.55f), style = Stroke(0.8f))
            // arcele de zbor spre serverul nou ales
            val now = System.currentTimeMillis()
            for (f in flights) {
                val a = xyz(f.a.lat, f.a.lon); val b = xyz(f.b.lat, f.b.lon)
                // Angle between the endpoints from the dot product. The clamp is needed because
                // float rounding can push the dot product slightly outside [-1, 1], where acos
                // returns NaN.
                val om = acos((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]).coerceIn(-1f, 1f))
                // Nearly identical endpoints are skipped, because sin(om) is a divisor below.
                if (om < 1e-3f) continue
                val prog = ((now - f.start).toFloat() / f.dur).coerceIn(0f, 1f)
                val arc = Path(); var pen = false; var head: Offset? = null
                // The full arc has 48 segments, and only the part reached so far is drawn: at prog
                // 0.5 the samples are k = 0..24, half of the arc.
                for (k in 0..(48 * prog).toInt()) {
                    val tt = k / 48f
                    // Spherical interpolation weights, which keep the sample on the great circle
                    // between a and b.
                    val s0 = sin((1 - tt) * om) / sin(om); val s1 = sin(tt * om) / sin(om)
                    // Lifts the arc off the surface most at its middle: om = 1 rad gives radius
                    // 1.12 at tt = 0.5, and a near-antipodal flight (om close to π) gives about
                    // 1.377.
                    val lift = 1f + 0.12f * om * sin(PI.toFloat() * tt)
                    val x = (a[0] * s0 + b[0] * s1) * lift; val y = (a[1] * s0 + b[1] * s1) * lift; val z = (a[2] * s0 + b[2] * s1) * lift
                    // Samples behind the globe lift the pen, so the visible pieces of the arc stay
                    // separate.
                    if (cam.hidden(x, y, z)) { pen = false; continue }
                    val p = px(x, y, z); if (pen) arc.lineTo(p.x, p.y) else arc.moveTo(p.x, p.y); pen = true; head = p
                }
                drawPath(arc, C3.Gold, style = Stroke(2f, cap = StrokeCap.Round))
                // Dot at the last visible sample, marking the leading tip of the arc.
                head?.let { drawCircle(C3.Gold, 3.5f, it) }
            }
            // nodurile: verde = sănătos, gri = indisponibil; cel ales are inel
            val placed = ArrayList<Rect>()
            for ((k, n) in nodes.withIndex()) {
                val p3 = nodeXyz[k]
                if (cam.depth(p3[0], p3[1], p3[2]) <= 0f) continue
                val p = px(p3[0], p3[1], p3[2])
                // Until a health list exists (null), every node is drawn as healthy.
                val col = if (healthy == null || n.name in healthy) C3.Green else C3.Muted
                if (n.name == sel) { drawCircle(col.copy(alpha = 0.25f), 15f, p); drawCircle(col, 10f, p, style = Stroke(2f)) }
                drawCircle(col, 5f, p)
                // The selected node is always labelled; other nodes only from zoom 1.8, the same
                // threshold at which country labels stop.
                if (n.name == sel || zoom >= 1.8f) {
                    val txt = t(n.city) + if (n.name == sel) "  " + globeSpeed(n.name) else ""
                    val lay = tm.measure(txt, TextStyle(color = if (n.name == sel) C3.White else C3.Muted, fontSize = 12.sp))
                    val box = Rect(Offset(p.x + 12f, p.y - lay.size.height / 2f), androidx.compose.ui.geometry.Size(lay.size.width.toFloat(), lay.size.height.toFloat()))
                    // The selected node's label is drawn even if it overlaps, and it reserves its
                    // box like the others.
                    if (n.name == sel || placed.none { it.overlaps(box) }) { drawText(lay, topLeft = box.topLeft); placed.add(box) }
                }
            }
            // de departe: câte o etichetă pe țară (țara aleasă, apoi cele cu mai multe servere)
            if (zoom < 1.8f) for (li in labelOrder) {
                // Country labels appear only below zoom 1.8, replacing the per-node labels.
                val l = labels[li]; val p3 = xyz(l.lat, l.lon)
                // The 0.15 depth cutoff is stricter than the one for nodes, so labels close to the
                // visible edge of the globe are skipped too.
                if (cam.depth(p3[0], p3[1], p3[2]) <= 0.15f) continue
                val p = px(p3[0], p3[1], p3[2])
                val lay = tm.measure("${l.code} · ${l.count}", TextStyle(color = C3.White, fontSize = 11.sp))
                // Centered horizontally, 10 px below the country point.
                val box = Rect(Offset(p.x - lay.size.width / 2f, p.y + 10f), androidx.compose.ui.geometry.Size(lay.size.width.toFloat(), lay.size.height.toFloat()))
                if (placed.none { it.overlaps(box) }) { drawText(lay, topLeft = box.topLeft); placed.add(box) }
            }
        }
        // Drawn over the Canvas, in the bottom-left corner of the box.
        GlobeLegend(Modifier.align(Alignment.BottomStart).padding(12.dp))
    }
}

/** Starea măsurătorilor de viteză, sub glob. */
@Composable
private fun GlobeLegend(modifier: Modifier) {
    // Reads measuring once, so the null check and the format call in the next branch use the same
    // value.
    val m = GlobeStats.measuring
    // First match wins: paused, then measuring, then error, then last update. If none applies, the
    // function returns before drawing anything.
    val txt = when {
        GlobeStats.pausedByTunnel -> t("Cu VPN-ul pornit, măsurătorile vitezei sunt oprite (ar trece prin tunel)")
        m != null -> String.format(t("Se măsoară viteza spre %s…"), vpnNodeLabel(m))
        GlobeStats.probeError != null -> String.format(t("Vitezele nu pot fi măsurate acum (%s)"), GlobeStats.probeError)
        GlobeStats.updatedAt > 0 -> String.format(t("↓/↑ = viteza ta spre fiecare server · %s"), globeAgo(GlobeStats.updatedAt))
        else -> return
    }
    C3Text(txt, 12, C3.Muted, modifier = modifier)
}

/** Lista serverelor: automat, apoi cel ales (cu toate detaliile), apoi restul după latență. */
@Composable
internal fun ServerList(st: AppState) = Column {
    // Same health rule as the globe: a null list means every node counts as online.
    val healthy = GlobeNodeRegistry.healthy
    val nodes = GLOBE_NODES
    C3Text(t("Serverul ales e primul, cu toate detaliile · apasă pe altul ca să schimbi"), 12, C3.Muted, modifier = Modifier.padding(bottom = 6.dp))
    // The automatic choice is stored as an empty name and shows as selected whenever vpnNode is
    // blank.
    ServerRow(t("Automat (cel mai liber)"), "", st.vpnNode.isBlank(), true) { st.vpnNode = "" }
    // Nodes without a non-negative latency get Int.MAX_VALUE and sort last. The second sort is
    // stable, so nodes that NodeSelectedComparator treats as equal keep their latency order.
    val rows = nodes.map { it to (GlobeProbe.label(it.name)?.ms?.takeIf { ms -> ms >= 0 } ?: Int.MAX_VALUE) }
        .sortedBy { it.second }.sortedWith(NodeSelectedComparator(st.vpnNode))
    for ((n, _) in rows) {
        val on = healthy == null || n.name in healthy
        ServerRow(t(n.city) + " · " + n.country, globeSpeed(n.name), n.name == st.vpnNode, on) { st.vpnNode = n.name }
        // The detail block appears only under the selected row, and only once that node has a
        // probe result.
        if (n.name == st.vpnNode) GlobeProbe.label(n.name)?.let { s ->
            Column(Modifier.padding(start = 30.dp, bottom = 6.dp)) {
                if (s.ms >= 0) C3Text(t("Latență") + ": ${s.ms} ms", 12, C3.Muted)
                if (s.down > 0) C3Text(t("Descărcare") + ": ${GlobeProbe.fmt(s.down)} Mbps", 12, C3.Muted)
                if (s.up > 0) C3Text(t("Încărcare (estimată)") + ": ${GlobeProbe.fmt(s.up)} Mbps", 12, C3.Muted)
                if (s.at > 0) C3Text(t("Măsurat") + ": " + globeAgo(s.at), 12, C3.Muted)
                // The online/offline line is shown only when a health list is known.
                if (healthy != null) C3Text(t("Stare") + ": " + t(if (on) "Online" else "Offline"), 12, C3.Muted)
            }
        }
    }
    // nume primite de la planul de control care nu sunt (încă) pe glob
    for (name in st.vpnNodes.filter { v -> nodes.none { it.name == v } })
        // Names in st.vpnNodes that have no globe entry still get a plain row, shown as online and
        // without speed text.
        ServerRow(name, "", name == st.vpnNode, true) { st.vpnNode = name }
}

/**
 * A row whose dot is muted when offline, green when selected and half-transparent blue otherwise.
 * Offline rows remain clickable.
 */
@Composable
private fun ServerRow(title: String, sub: String, selected: Boolean, on: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().background(if (selected) C3.CardSoft else C3.Card, C3.Shape).clickable { onClick() }
        .padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(if (!on) C3.Muted else if (selected) C3.Green else C3.Blue.copy(alpha = 0.5f), CircleShape))
        C3Text(title, 14, if (selected) C3.White else C3.Muted, bold = selected, modifier = Modifier.padding(start = 10.dp).weight(1f))
        if (sub.isNotEmpty()) C3Text(sub, 12, C3.Muted)
    }
