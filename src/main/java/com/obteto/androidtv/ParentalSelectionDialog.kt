/*
 * Shows a parental-control dialog. The user picks a section, then either blocks the whole section
 * or marks single items. All edits go to a draft copy of the initial selection, which reaches
 * onSave only when Guardar is pressed. Items come from the suspend loadItems callback, run in a
 * LaunchedEffect keyed on section, query, page, retryCount and the blocked flag, so any change to
 * those restarts loading and cancels the run in progress. The live section is fetched unfiltered,
 * cached, and filtered and paged locally in pages of 50; other sections use the callback's own
 * paging. A second dialog edits the search text, and two pending-focus flags hold focus requests
 * until their target element is composed.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * loadItems receives the section key, a query and a 1-based page number; for live it is always
 * called with an empty query and page 1. onSave reports success as a Boolean, and onDismiss serves
 * both Cancelar and the outer dialog's dismiss request.
 */
@Composable
fun ParentalSelectionDialog(
        initial: ParentalSelection,
        loadItems: suspend (String, String, Int) -> ParentalPage,
        onSave: (ParentalSelection) -> Boolean,
        onDismiss: () -> Unit,
) {
    // Both remember blocks have no key, so initial is read only on the first composition. The
    // holder itself, not just its value, is handed to the section buttons and row content so they
    // can write the selection back.
    val draft = remember { mutableStateOf(initial) }
    var selection by draft
    // A null section means the section picker is on screen; otherwise the value is one of the keys
    // of sections.
    val sectionState = remember { mutableStateOf<String?>(null) }
    var section by sectionState
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    // page is 1-based; pages is the count reported by the last load and is kept at least 1.
    val pageState = remember { mutableIntStateOf(1) }
    var page by pageState
    var pages by remember { mutableIntStateOf(1) }
    // retryCount is read nowhere but as an effect key; bumping it reruns the load with unchanged
    // section, query and page.
    var retryCount by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var saveFailed by remember { mutableStateOf(false) }
    // The holder is passed to ParentalItemContent, so rows can read and write the current page's
    // items.
    val itemsState = remember { mutableStateOf<List<ParentalItem>>(emptyList()) }
    var listItems by itemsState
    // Caché local de la categoría completa en directo; el filtrado por nombre
    // ocurre aquí.
    var cachedChannels by remember { mutableStateOf<List<ParentalItem>?>(null) }
    // Token de versión: un refresh antiguo (carga asíncrona) no puede pisar
    // el estado de una consulta posterior.
    var loadGeneration by remember { mutableIntStateOf(0) }
    // Shared by the item list and both effects that scroll back to the top.
    val listState = rememberLazyListState()
    // searchFocus targets the search button, firstItemFocus the first list row, and dialogFocus
    // the text field inside the search dialog.
    val searchFocus = remember { FocusRequester() }
    val firstItemFocus = remember { FocusRequester() }
    val dialogFocus = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // While true the search dialog is shown and both focus effects below hold their requests.
    var editingSearch by remember { mutableStateOf(false) }
    // These flags record a focus move that must wait until its target is composed; each is cleared
    // only after the request is made.
    val pendingListFocusState = remember { mutableStateOf(false) }
    var pendingListFocus by pendingListFocusState
    val pendingSearchFocusState = remember { mutableStateOf(false) }
    var pendingSearchFocus by pendingSearchFocusState
    // mapOf keeps insertion order, so the picker lists live, movies, series in that order; the
    // keys are what loadItems receives.
    val sections =
            mapOf(
                    "live" to "TV en directo",
                    "movies" to "Películas",
                    "series" to "Series",
            )
    // True only when a section is open and the draft blocks it whole; in that case no list is
    // loaded or shown.
    val sectionBlocked = section.let { it != null && it in selection.wholeSections }

    // Tras cerrar la búsqueda, lleva el foco al primer elemento cargado.
    LaunchedEffect(
            pendingListFocus,
            loading,
            listItems,
            sectionBlocked,
            section,
            editingSearch
    ) {
        // The conditions ensure the first row exists: not loading, list not blocked, items present
        // and the search dialog closed.
        val pending = pendingListFocus
        val selected = section
        if (pending && !loading && !sectionBlocked && selected != null &&
            listItems.isNotEmpty() && !editingSearch) {
            // Scrolling to index 0 first makes the first row composed, and waiting one frame lets
            // its focusRequester attach before focus is requested.
            listState.scrollToItem(0)
            withFrameNanos {}
            firstItemFocus.requestFocus()
            pendingListFocus = false
        }
    }
    // The search button exists only when a section is open and not blocked, so the request waits
    // for that; withFrameNanos again lets the button compose first.
    LaunchedEffect(pendingSearchFocus, editingSearch, section, sectionBlocked) {
        if (pendingSearchFocus && !editingSearch && section != null && !sectionBlocked) {
            withFrameNanos {}
            searchFocus.requestFocus()
            pendingSearchFocus = false
        }
    }
    // Keyed on loading as well, so the reset also fires when a load finishes with rows to show.
    LaunchedEffect(section, query, page, loading) {
        if (section != null && !sectionBlocked && !loading && listItems.isNotEmpty()) {
            // Vuelve al principio de la lista al cambiar de sección, búsqueda o página.
            listState.scrollToItem(0)
        }
    }

    // Runs inside the load effect. It clears the list, fetches or filters one page, and sets
    // pages, listItems or error. generation is the value this run was launched with.
    suspend fun loadCurrentPage(generation: Int) {
        // With no section open nothing is loaded and loading is left as it is.
        val currentSection = section ?: return
        if (sectionBlocked) {
            loading = false
            return
        }
        // Clearing listItems before the fetch means the list area shows only the placeholder until
        // the new page arrives.
        loading = true
        error = ""
        // Al cambiar página o sección nunca se conservan filas del contador
        // anterior.
        listItems = emptyList()
        try {
            // Because query is an effect key, each keystroke cancels the running effect during
            // this delay, so only a pause of 300 ms in typing reaches loadItems.
            if (query.isNotBlank()) delay(300)
            // En directo se carga la categoría completa una vez y se filtra y
            // pagina localmente; el resto de secciones se pagina en la carga.
            if (currentSection == "live") {
                // The first live load fetches page 1 with an empty query and caches the items;
                // later searches and page turns reuse the cache without calling loadItems.
                val source = cachedChannels ?: loadItems(currentSection, "", 1).items.also {
                    cachedChannels = it
                }
                // Example: 120 matches give (120 + 49) / 50 = 3 pages, and page 3 drops 100 and
                // takes the last 20. Zero matches give 0 pages, raised to 1.
                val matches = source.filter { it.name.contains(query.trim(), ignoreCase = true) }
                pages = ((matches.size + 49) / 50).coerceAtLeast(1)
                listItems = matches.drop((page - 1) * 50).take(50)
            } else {
                // Other sections pass the trimmed query and page to loadItems and trust its
                // pageCount, raised to at least 1.
                val pageResult = loadItems(currentSection, query.trim(), page)
                pages = pageResult.pageCount.coerceAtLeast(1)
                listItems = pageResult.items
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Any other failure becomes a message with this fallback text; a non-blank error makes
            // the content area show it with a retry button.
            error = clientFailureMessage(exception, "No se pudo cargar el catálogo.")
        } finally {
            // A cancelled run's finally block can execute after a newer run has set loading; the
            // generation check keeps the older run from clearing it.
            if (generation == loadGeneration) loading = false
        }
    }

    LaunchedEffect(section, query, page, retryCount, sectionBlocked) {
        // ++loadGeneration both bumps the state and hands the new number to this run, so each
        // launch has a distinct generation.
        loadCurrentPage(++loadGeneration)
    }

    // Platform default width is off, so the column's own limits apply: at most 900 dp wide and 92
    // percent of the window height.
    Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
                modifier =
                        Modifier
                                .widthIn(max = 900.dp)
                                .fillMaxWidth()
                                .fillMaxHeight(0.92f)
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFF101D37))
                                .border(1.dp, Color(0xFF344562), RoundedCornerShape(18.dp))
                                .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title appears only on the section picker; inside a section the back button names
            // the section instead.
            if (section == null) {
                TvText("Control parental", fontSize = 23, fontWeight = FontWeight.Bold)
            }

            // Acciones de siempre, visibles independientemente de la altura de la lista.
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
            ) {
                // saveFailed becomes true when onSave returns false and false again after a later
                // successful save; the dialog is not closed here.
                ActionButton(
                        "Guardar",
                        {
                            // onSave devuelve false si no se pudo guardar.
                            saveFailed = !onSave(selection)
                        },
                        modifier = Modifier.weight(1f),
                        primary = true,
                        horizontalPadding = 14,
                        minimumHeight = 36,
                )
                ActionButton(
                        "Cancelar",
                        onDismiss,
                        modifier = Modifier.weight(1f),
                        horizontalPadding = 14,
                        minimumHeight = 36,
                )
            }
            if (saveFailed) {
                TvText(
                        "No se pudieron guardar los bloqueos. Inténtalo de nuevo.",
                        color = Color(0xFFFF9AA8),
                        fontSize = 13,
                )
            }

            // With no section open the picker is shown; otherwise the section view, which is
            // either the whole-section notice or the searchable list.
            section.let { selectedSection ->
                if (selectedSection == null) {
                    TvText(
                            "Elige una sección y marca los contenidos que pedirán el PIN.",
                            fontSize = 14,
                    )
                    // The holders are passed as State objects so each section button can change
                    // selection, section, query, page, error and the pending search focus
                    // directly.
                    LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Opening a section always starts with an empty search on page 1, and
                        // focus then goes to the search button (ResetSearchAction).
                        items(sections.size) { index ->
                            ParentalSectionButton(
                                    index, sections.keys.toList(), sections, draft, sectionState, queryState,
                                    pageState, errorState, pendingSearchFocusState,
                            )
                        }
                    }
                } else {
                    // Going back only clears section; query and page stay as they are.
                    ActionButton(
                            "← Secciones · ${sections[selectedSection]}",
                            { section = null },
                            modifier = Modifier.fillMaxWidth(),
                            horizontalPadding = 14,
                            minimumHeight = 36,
                    )
                    if (sectionBlocked) {
                        // The row is shown as on. Its toggle writes the new value into the draft
                        // and resets to page 1, and the sectionBlocked key change relaunches the
                        // load.
                        SettingRow(
                                "Bloquear toda la sección",
                                "Desactívalo para elegir contenidos concretos",
                                true,
                                {
                                    selection =
                                            selection.withWholeSection(
                                                    selectedSection,
                                                    it
                                            )
                                    page = 1
                                },
                        )
                        Box(
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                    verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                TvText(
                                        "Todos los contenidos de esta sección pedirán el PIN.",
                                        fontSize = 15,
                                )
                                // Same effect as switching the toggle off: the draft stops
                                // blocking the section whole and the page returns to 1.
                                ActionButton(
                                        "Elegir contenidos concretos",
                                        {
                                            selection =
                                                    selection.withWholeSection(
                                                            selectedSection,
                                                            false,
                                                    )
                                            page = 1
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    } else {
                        // The label echoes the current query so it stays visible while the search
                        // dialog is closed.
                        val searchLabel =
                                if (query.isBlank()) "Buscar por nombre" else "Buscar: $query"
                        // Created once and given the pending-list-focus holder; it is used as the
                        // key filter of the search button.
                        val downToList = remember { DirectionDownListFocusKeyHandler(pendingListFocusState) }
                        ActionButton(
                                searchLabel,
                                { editingSearch = true },
                                modifier =
                                        Modifier
                                                .fillMaxWidth()
                                                .focusRequester(searchFocus)
                                                // Bajar desde la búsqueda lleva el foco a la lista
                                                // (también la que aún carga); sin filas, baja a los botones.
                                                .onPreviewKeyEvent { (loading || error.isBlank() && listItems.isNotEmpty()) && downToList(it) },
                                horizontalPadding = 14,
                        )
                        Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Example: one chosen id reads 1 bloqueado, while zero or two read 0
                            // bloqueados or 2 bloqueados.
                            val selectedCount = selection.ids(selectedSection).size
                            val countLabel =
                                    if (selectedCount == 1) "bloqueado" else "bloqueados"
                            TvText(
                                    "$selectedCount $countLabel",
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF8BC5FF),
                                    fontSize = 12,
                            )
                            // Marks the section as blocked whole in the draft; sectionBlocked then
                            // turns true and the view switches to the notice above.
                            ActionButton(
                                    "Bloquear toda la sección",
                                    {
                                        selection =
                                                selection.withWholeSection(
                                                        selectedSection,
                                                        true,
                                                )
                                    },
                                    horizontalPadding = 11,
                                    verticalPadding = 5,
                                    minimumHeight = 32,
                            )
                        }
                        // Only one of three states fills the list area: the loading placeholder,
                        // the error with retry, or the list itself.
                        if (loading) {
                            Box(
                                    modifier = Modifier.weight(1f).fillMaxWidth(),
                                    contentAlignment = Alignment.Center,
                            ) { TvText("Cargando…") }
                        } else if (error.isNotBlank()) {
                            Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                TvText(error, color = Color(0xFFFF9AA8), fontSize = 14)
                                ActionButton(
                                        "Reintentar",
                                        {
                                            // Clearing the cache makes a live retry fetch the
                                            // channels again instead of filtering a stale list;
                                            // retryCount forces the effect to rerun.
                                            cachedChannels = null
                                            retryCount += 1
                                        },
                                )
                            }
                        } else {
                            LazyColumn(
                                    modifier = Modifier.weight(1f).fillMaxWidth(),
                                    state = listState,
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // An empty result still shows one row, noParentalResultsItem, in
                                // place of items.
                                if (listItems.isEmpty())
                                        item(content = noParentalResultsItem)
                                // ParentalItemContent builds the row renderer from the current
                                // page, section, focus requesters and holders; it is called with
                                // the item scope and index.
                                val row = ParentalItemContent(listItems, selectedSection, firstItemFocus, draft, itemsState, searchFocus)
                                // Item ids are the lazy keys, so they must be unique within a
                                // page, or LazyColumn rejects the duplicate key.
                                items(listItems.size, key = { listItems[it].id }) { index -> row(this, index) }
                            }
                        }
                        Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both buttons are disabled while loading, and changing page
                            // relaunches the load effect.
                            ActionButton(
                                    "Anterior",
                                    { page -= 1 },
                                    modifier = Modifier.weight(1f),
                                    enabled = page > 1 && !loading,
                                    horizontalPadding = 12,
                                    verticalPadding = 4,
                                    minimumHeight = 36,
                            )
                            // Shows the 1-based current page over the page count of the last load.
                            TvText("$page / $pages", fontSize = 13)
                            ActionButton(
                                    "Siguiente",
                                    { page += 1 },
                                    modifier = Modifier.weight(1f),
                                    enabled = page < pages && !loading,
                                    horizontalPadding = 12,
                                    verticalPadding = 4,
                                    minimumHeight = 36,
                            )
                        }
                    }
                }
            }
        }
    }

    // The search dialog is composed only while editingSearch is true. Every exit goes through
    // finishSearch with setters for editingSearch and both pending-focus flags.
    if (editingSearch) {
        // Dismissal and the Back key pass false as the last argument; submitting and both buttons
        // pass true.
        Dialog(
                onDismissRequest = {
                    finishSearch(
                            controller,
                            { editingSearch = false },
                            { pendingListFocus = it },
                            { pendingSearchFocus = it },
                            false,
                    )
                },
        ) {
            val windowInfo = LocalWindowInfo.current
            // Pide el foco del campo cuando la ventana del diálogo ya tiene el foco.
            LaunchedEffect(windowInfo) {
                // first { it } suspends until the dialog window reports focus; only then is the
                // field focused and the keyboard shown, if a controller exists.
                snapshotFlow { windowInfo.isWindowFocused }.first { it }
                dialogFocus.requestFocus()
                controller?.show()
            }
            Column(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color(0xFF101D37))
                                    .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each edit sets query and resets page to 1, so typing restarts the load effect,
                // which waits 300 ms when the query is not blank.
                TvInput(
                        value = query,
                        onValueChange = {
                            query = it
                            page = 1
                        },
                        hint = "Buscar por nombre",
                        modifier = Modifier.fillMaxWidth()
                                .focusRequester(dialogFocus)
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyUp && event.key == Key.Back) {
                                        // Back is handled on key-up and consumed by returning
                                        // true, so only this finishSearch call reacts to the key.
                                        finishSearch(
                                                controller,
                                                { editingSearch = false },
                                                { pendingListFocus = it },
                                                { pendingSearchFocus = it },
                                                false,
                                        )
                                        true
                                    } else {
                                        // Any other key falls through to the text field.
                                        false
                                    }
                                },
                        imeAction = ImeAction.Search,
                        onSubmit = {
                            finishSearch(
                                    controller,
                                    { editingSearch = false },
                                    { pendingListFocus = it },
                                    { pendingSearchFocus = it },
                                    true,
                            )
                        },
                )
                // Buscar and Volver a la lista call finishSearch with the same arguments as
                // submitting from the keyboard.
                ActionButton(
                        "Buscar",
                        {
                            finishSearch(
                                    controller,
                                    { editingSearch = false },
                                    { pendingListFocus = it },
                                    { pendingSearchFocus = it },
                                    true,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                )
                ActionButton(
                        "Volver a la lista",
                        {
                            finishSearch(
                                    controller,
                                    { editingSearch = false },
                                    { pendingListFocus = it },
                                    { pendingSearchFocus = it },
                                    true,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
