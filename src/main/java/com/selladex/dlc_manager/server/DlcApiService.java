/*
 * Runs an HTTP JSON API under /api for an outside tool. It lists and toggles DLC items, applies
 * pending toggles, drives remote and required downloads, manages update packages, and reads,
 * validates and writes .dc config files. It also adds, deletes, moves, renames and uploads files
 * under the game directory. start builds a JDK HttpServer on a daemon thread pool, and ApiHandler
 * checks the bearer token, then routes each request by method and exact path to one static
 * handler. Handlers share the static server state here and the override/baseline state kept in
 * DlcRuntimeState. Apart from the 204 preflight, responses are {ok:true,data} or
 * {ok:false,error{code,message}} JSON.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class DlcApiService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Reported by /api/ping. start also reads it to spot an earlier run; if it is true while
     * httpServer is null, start treats the flag as stale and rebuilds.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * httpServer and clientPool are only assigned inside the synchronized start and stop, so the
     * class monitor guards them.
     */
    private static HttpServer httpServer;
    private static ExecutorService clientPool;
    /**
     * Volatile because request threads read it while the game thread sets it in start and clears
     * it in stop; every reader tolerates null.
     */
    private static volatile MinecraftServer currentServer;
    /**
     * Volatile so a listener set from any thread is seen by the request threads that call
     * notifyClientStateChanged.
     */
    private static volatile Runnable clientStateChangedListener;
    private DlcApiService() {}
    /**
     * currentServer is recorded before the enabled check, so it is set even when the API stays
     * off. A second call while a live server exists returns without rebinding the port.
     */
    public static synchronized void start(MinecraftServer server) {
        currentServer = server;
        if (!DlcPathConfig.isApiEnabled()) {
            LOGGER.info("[dlc-manager] API disabled; skip DlcApi start");
            return;
        }
        // RUNNING true with no httpServer cannot come from a finished start, so the flag is reset
        // and a fresh server is created below.
        if (RUNNING.get()) {
            if (httpServer != null) {
                return;
            }
            RUNNING.set(false);
        }
        try {
            // A backlog of 0 lets the JDK choose its default queue length. A port already in use
            // throws the IOException handled below, and the game keeps running without the API.
            HttpServer created = HttpServer.create(new InetSocketAddress(DlcPathConfig.getApiPort()), 0);
            created.createContext("/api", new ApiHandler());
            // A cached pool gives each concurrent request a thread and reuses idle ones. The
            // threads are daemons, so they never hold the JVM open after the game exits.
            clientPool = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "dlc-manager-api-client");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(clientPool);
            created.start();
            // httpServer and RUNNING are set only after created.start() returns, so a failed bind
            // leaves neither set.
            httpServer = created;
            RUNNING.set(true);
            // A blank token does not stop startup, but isAuthorized then turns away every request
            // with 401, including ping.
            if (DlcPathConfig.getApiToken() == null || DlcPathConfig.getApiToken().isBlank()) {
                LOGGER.warn(
                        "[dlc-manager] DlcApi started on port {} with empty token; all requests will be rejected until apiToken is configured",
                        DlcPathConfig.getApiPort());
            } else {
                LOGGER.info("[dlc-manager] DlcApi started on port {}", DlcPathConfig.getApiPort());
            }
        } catch (IOException e) {
            // Undoes whatever this attempt built, so a later start begins from a clean state.
            RUNNING.set(false);
            httpServer = null;
            if (clientPool != null) {
                clientPool.shutdownNow();
                clientPool = null;
            }
            LOGGER.warn("[dlc-manager] failed to start DlcApi", e);
        }
    }
    /**
     * The HTTP server is stopped with no grace delay before the pool is shut down; shutdownNow
     * interrupts any request threads still running.
     */
    public static synchronized void stop() {
        RUNNING.set(false);
        currentServer = null;
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (clientPool != null) {
            clientPool.shutdownNow();
            clientPool = null;
        }
    }
    /**
     * Called after successful enable, disable and apply requests through notifyClientStateChanged.
     * Passing null removes the listener.
     */
    public static void setClientStateChangedListener(Runnable listener) {
        clientStateChangedListener = listener;
    }
    /**
     * Sole handler for the /api context. The handler matches method plus the exact normalized path
     * in sequence, and the first match wins.
     */
    private static final class ApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // CORS headers go on before any branch, so 401, 404 and 500 replies carry them
                // too.
                addCors(exchange.getResponseHeaders());
                // Preflight requests get an empty 204 before the token check, because a browser's
                // preflight does not carry the Authorization header.
                if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
                    sendJson(exchange, 204, null);
                    return;
                }
                if (!isAuthorized(exchange)) {
                    sendError(exchange, 401, "unauthorized", "Invalid or missing API token.");
                    return;
                }
                // Trailing slashes are dropped before matching, so /api/ping/ reaches the ping
                // handler; the path comparison stays case-sensitive.
                String path = normalizePath(exchange.getRequestURI());
                // Only the method is upper-cased, so "get" and "GET" route the same.
                String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
                if ("GET".equals(method) && "/api/ping".equals(path)) {
                    handlePing(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/version".equals(path)) {
                    handleVersion(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/state".equals(path)) {
                    handleState(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/dlc/list".equals(path)) {
                    handleDlcList(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/dlc/pending".equals(path)) {
                    handleDlcPending(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/dlc/root/list".equals(path)) {
                    handleDlcRootList(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/dlc/apply".equals(path)) {
                    handleDlcApply(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/dlc/enable".equals(path)) {
                    handleDlcSetEnabled(exchange, true);
                    return;
                }
                if ("POST".equals(method) && "/api/dlc/disable".equals(path)) {
                    handleDlcSetEnabled(exchange, false);
                    return;
                }
                if ("GET".equals(method) && "/api/remote/list".equals(path)) {
                    handleRemoteList(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/remote/download".equals(path)) {
                    handleRemoteDownload(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/remote/download/start".equals(path)) {
                    handleRemoteDownloadStart(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/remote/download/status".equals(path)) {
                    handleRemoteDownloadStatus(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/required/list".equals(path)) {
                    handleRequiredList(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/required/download/start".equals(path)) {
                    handleRequiredDownloadStart(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/required/download/status".equals(path)) {
                    handleRequiredDownloadStatus(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/required/download/cancel".equals(path)) {
                    handleRequiredDownloadCancel(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/required/uninstall".equals(path)) {
                    handleRequiredUninstall(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/required/apply".equals(path)) {
                    handleRequiredApply(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/update/state".equals(path)) {
                    handleUpdateState(exchange);
                    return;
                }
                if ("GET".equals(method) && "/api/update/list".equals(path)) {
                    handleUpdateList(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/update/apply".equals(path)) {
                    handleUpdateApply(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/update/rollback".equals(path)) {
                    handleUpdateRollback(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/update/import".equals(path)) {
                    handleUpdateImport(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/update/import-url".equals(path)) {
                    handleUpdateImportUrl(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/dc/detect-type".equals(path)) {
                    handleDetectType(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/dc/validate".equals(path)) {
                    handleValidate(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/dc/read".equals(path)) {
                    handleReadDc(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/dc/write".equals(path)) {
                    handleWriteDc(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/notice/content".equals(path)) {
                    handleNoticeContent(exchange);
                    return;
                }

                if ("POST".equals(method) && "/api/file/add".equals(path)) {
                    handleFileAdd(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/file/del".equals(path)) {
                    handleFileDelete(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/file/mv".equals(path)) {
                    handleFileMove(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/file/rename".equals(path)) {
                    handleFileRename(exchange);
                    return;
                }
                if ("POST".equals(method) && "/api/file/upload".equals(path)) {
                    handleFileUpload(exchange);
                    return;
                }
                // A known path with the wrong method also falls through to here and gets 404
                // rather than a method error.
                sendError(exchange, 404, "not_found", "Unknown API route.");
            } catch (Exception e) {
                LOGGER.warn("[dlc-manager] DlcApi request failed", e);
                sendError(exchange, 500, "internal_error", "Internal server error.");
            } finally {
                // Closing in finally releases the exchange on every path, including early returns
                // from handlers.
                exchange.close();
            }
        }
    }
    /**
     * Reports whether the API thinks it is running and which side it serves.
     */
    private static void handlePing(HttpExchange exchange) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("service", "dlc-api");
        data.addProperty("running", RUNNING.get());
        // "server" only when a dedicated server is current; a null server or an integrated one
        // both give "client".
        data.addProperty("mode", currentServer != null && currentServer.isDedicatedServer() ? "server" : "client");
        sendOk(exchange, data);
    }
    /**
     * Reads the version file under the first DLC root. With no version file every field except
     * label is an empty string.
     */
    private static void handleVersion(HttpExchange exchange) throws IOException {
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        JsonObject data = new JsonObject();
        data.addProperty("base", version == null ? "" : version.getBase());
        data.addProperty("dlc", version == null ? "" : version.getDlc());
        data.addProperty("rollback_from", version == null ? "" : blank(version.getRollbackFrom()));
        data.addProperty("changelog_shown", version == null ? "" : blank(version.getChangelogShown()));
        data.addProperty("label", DlcServerService.getServerVersionLabel());
        sendOk(exchange, data);
    }
    /**
     * Uses the raw scanner result rather than scanDlcItemsForApi, so enabledItems counts the state
     * on disk and ignores runtime overrides. Example: one enabled info item plus one disabled
     * remote item gives totalItems 2, enabledItems 1 and counts {info:1, remote:1, ...}.
     */
    private static void handleState(HttpExchange exchange) throws IOException {
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        int total = 0;
        int enabled = 0;
        JsonObject counts = new JsonObject();
        // Every DlcType gets a key in counts, with 0 when the scan found none, so clients can rely
        // on all keys being present.
        for (DlcType type : DlcType.values()) {
            List<DlcItem> items = grouped.getOrDefault(type, List.of());
            int count = items == null ? 0 : items.size();
            counts.addProperty(type.name().toLowerCase(Locale.ROOT), count);
            total += count;
            if (items != null) {
                for (DlcItem item : items) {
                    if (item != null && item.isEnabled()) {
                        enabled++;
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("serverRunning", currentServer != null && currentServer.isRunning());
        data.addProperty("dedicatedServer", currentServer != null && currentServer.isDedicatedServer());
        data.addProperty("totalItems", total);
        data.addProperty("enabledItems", enabled);
        data.add("counts", counts);
        sendOk(exchange, data);
    }
    /**
     * Returns one group per DlcType in declaration order, empty groups included. Item states
     * reflect overrides, because scanDlcItemsForApi has already applied them.
     */
    private static void handleDlcList(HttpExchange exchange) throws IOException {
        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        JsonObject data = new JsonObject();
        JsonArray groups = new JsonArray();
        for (DlcType type : DlcType.values()) {
            JsonObject group = new JsonObject();
            group.addProperty("type", type.name().toLowerCase(Locale.ROOT));
            JsonArray items = new JsonArray();
            for (DlcItem item : grouped.getOrDefault(type, List.of())) {
                if (item == null) {
                    continue;
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", blank(item.getId()));
                json.addProperty("identifier", blank(item.getIdentifier()));
                json.addProperty("name", blank(item.getName()));
                json.addProperty("type", item.getType().name().toLowerCase(Locale.ROOT));
                json.addProperty("enabled", item.isEnabled());
                // A missing baseline reads as false here.
                json.addProperty("baselineEnabled", Boolean.TRUE.equals(DlcRuntimeState.getBaselineEnabled(item.getId())));
                // pending comes from DlcRuntimeState.isBaselineDifferent for the effective state,
                // so an item overridden back to its baseline value shows false.
                json.addProperty("pending", DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled()));
                json.addProperty("hidden", item.isHidden());
                json.addProperty("configType", item.isConfigType());
                json.addProperty("alarm", item.isAlarm());
                json.addProperty("allowEnableByAll", item.AllowEnableByAll());
                json.addProperty("appliedTarget", blank(item.getAppliedTargetRaw()));
                json.addProperty("sourcePath", item.getSourcePath() == null ? "" : item.getSourcePath().toString());
                json.add("sourcePaths", toStringArray(item.getSourcePaths()));
                json.add("displayNames", toJsonObject(item.getDisplayNames()));
                json.add("tips", toJsonObject(item.getTooltips()));
                json.add("dependencies", toStringArray(item.getDependencies()));
                json.add("conflicts", toStringArray(item.getConflicts()));
                items.add(json);
            }
            group.add("items", items);
            groups.add(group);
        }
        data.add("groups", groups);
        sendOk(exchange, data);
    }
    /**
     * Lists only items whose effective state differs from their baseline. This is the same test
     * handleDlcApplyPending uses to build its changes, so this list previews what an apply would
     * report.
     */
    private static void handleDlcPending(HttpExchange exchange) throws IOException {
        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        JsonArray items = new JsonArray();
        for (DlcType type : DlcType.values()) {
            for (DlcItem item : grouped.getOrDefault(type, List.of())) {
                // Items without an id cannot have a baseline looked up, so they never count as
                // pending.
                if (item == null || item.getId() == null || item.getId().isBlank()) {
                    continue;
                }
                if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                    continue;
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", blank(item.getId()));
                json.addProperty("identifier", blank(item.getIdentifier()));
                // Unlike the full list, the name here is the display name chosen by
                // resolveApiDisplayName.
                json.addProperty("name", resolveApiDisplayName(item));
                json.addProperty("type", item.getType().name().toLowerCase(Locale.ROOT));
                json.addProperty("enabled", item.isEnabled());
                json.addProperty("baselineEnabled", Boolean.TRUE.equals(DlcRuntimeState.getBaselineEnabled(item.getId())));
                json.addProperty("pending", true);
                items.add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("count", items.size());
        sendOk(exchange, data);
    }

    /**
     * Lists editable .dc files per DLC root. rootIndex is the root's position in getDlcRoots, the
     * same index clients pass back to dc/read and dc/write.
     */
    private static void handleDlcRootList(HttpExchange exchange) throws IOException {
        JsonObject data = new JsonObject();
        JsonArray roots = new JsonArray();
        List<Path> dlcRoots = DlcPathConfig.getDlcRoots();
        for (int rootIndex = 0; rootIndex < dlcRoots.size(); rootIndex++) {
            Path root = dlcRoots.get(rootIndex);
            JsonObject rootJson = new JsonObject();
            rootJson.addProperty("rootIndex", rootIndex);
            rootJson.addProperty("rootPath", root == null ? "" : root.toString());
            JsonArray files = new JsonArray();
            // Paths are relative to the root and use forward slashes, in the sorted order from
            // listEditableDcFiles.
            for (Path relative : listEditableDcFiles(root)) {
                String relativePath = normalizeRelativePath(relative);
                JsonObject fileJson = new JsonObject();
                fileJson.addProperty("name", relative.getFileName() == null ? relativePath : relative.getFileName().toString());
                fileJson.addProperty("path", relativePath);
                // Types are found from name and path alone, since no content is read. A file such
                // as update/a.dc therefore lists as "unknown": update is only detected from
                // content, and no path rule matches it.
                String type = detectDcType(fileJson.get("name").getAsString(), relativePath, "");
                fileJson.addProperty("type", type);
                fileJson.addProperty("supported", isSupportedType(type));
                files.add(fileJson);
            }
            rootJson.add("files", files);
            roots.add(rootJson);
        }
        data.add("roots", roots);
        data.addProperty("rootCount", dlcRoots.size());
        sendOk(exchange, data);
    }

    /**
     * Scans all DLC items and replaces each item's enabled flag with its runtime override, so
     * callers see the effective state. It also feeds the item index to DlcRuntimeState. Every
     * handler that reads or changes toggles goes through here.
     */
    public static Map<DlcType, List<DlcItem>> scanDlcItemsForApi() {
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        List<DlcItem> allItems = new ArrayList<>();
        for (List<DlcItem> group : grouped.values()) {
            if (group == null) {
                continue;
            }
            for (DlcItem item : group) {
                if (item == null) {
                    continue;
                }
                allItems.add(item);
                // ensureBaseline runs before the override is applied, so it receives the scanned
                // on-disk state, not the overridden one.
                DlcRuntimeState.ensureBaseline(item.getId(), item.isEnabled());
                Boolean override = DlcRuntimeState.getOverride(item.getId());
                if (override != null) {
                    item.setEnabled(override);
                }
            }
        }
        // Receives every non-null item from all groups.
        DlcRuntimeState.updateItemIndex(allItems);
        return grouped;
    }

    /**
     * Only "mode" is read from the body; the apply always covers every pending change, not a
     * chosen subset.
     */
    private static void handleDlcApply(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String modeRaw = request == null ? "" : blank(getString(request, "mode"));
        handleDlcApplyPending(exchange, modeRaw);
    }

    /**
     * Enables or disables items named by id or identifier. The enable path adds missing
     * dependencies, and the disable path adds dependents and their hidden dependencies. No
     * override is stored unless the whole request passes the ambiguity check and, when enabling,
     * the conflict check.
     */
    private static void handleDlcSetEnabled(HttpExchange exchange, boolean enabled) throws IOException {
        JsonObject request = readJsonBody(exchange);
        // The lookup tables are built from the override-applied scan. With duplicate ids the later
        // item replaces the earlier one in itemById. itemsByIdentifier keeps every item per
        // identifier, in scan order, so ambiguity can be detected.
        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        Map<String, DlcItem> itemById = new LinkedHashMap<>();
        Map<String, List<DlcItem>> itemsByIdentifier = new LinkedHashMap<>();
        for (List<DlcItem> group : grouped.values()) {
            if (group == null) {
                continue;
            }
            for (DlcItem item : group) {
                if (item == null) {
                    continue;
                }
                itemById.put(item.getId(), item);
                String identifier = blank(item.getIdentifier());
                if (!identifier.isBlank()) {
                    itemsByIdentifier.computeIfAbsent(identifier, key -> new ArrayList<>()).add(item);
                }
            }
        }
        JsonArray changed = new JsonArray();
        JsonArray unknownIds = new JsonArray();
        JsonArray unknownIdentifiers = new JsonArray();
        List<String> ids = new ArrayList<>();
        List<String> identifiers = new ArrayList<>();
        // A single "id" and "identifier" are merged with the "ids" and "identifiers" arrays, so
        // either form or both may be sent.
        String singleId = request == null ? "" : blank(getString(request, "id"));
        if (!singleId.isBlank()) {
            ids.add(singleId);
        }
        String singleIdentifier = request == null ? "" : blank(getString(request, "identifier"));
        if (!singleIdentifier.isBlank()) {
            identifiers.add(singleIdentifier);
        }
        ids.addAll(readStringArray(request, "ids"));
        identifiers.addAll(readStringArray(request, "identifiers"));
        // Rejected before any state changes; blank entries were already dropped by blank() and
        // readStringArray.
        if (ids.isEmpty() && identifiers.isEmpty()) {
            sendError(exchange, 400, "ids_empty", "No DLC id or identifier was provided.");
            return;
        }
        // All identifiers are checked for ambiguity before any id is resolved. If any identifier
        // names more than one item, the request fails with 409 listing each candidate's ids and
        // names, and nothing changes.
        JsonArray ambiguousIdentifiers = new JsonArray();
        for (String identifier : identifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            List<DlcItem> matches = itemsByIdentifier.get(identifier);
            if (matches == null || matches.size() <= 1) {
                continue;
            }
            JsonObject ambiguous = new JsonObject();
            ambiguous.addProperty("identifier", identifier);
            JsonArray matchedIds = new JsonArray();
            JsonArray matchedNames = new JsonArray();
            for (DlcItem match : matches) {
                if (match == null) {
                    continue;
                }
                matchedIds.add(blank(match.getId()));
                matchedNames.add(blank(match.getName()));
            }
            ambiguous.add("ids", matchedIds);
            ambiguous.add("names", matchedNames);
            ambiguousIdentifiers.add(ambiguous);
        }
        // This 409 keeps the usual error envelope but adds the ambiguousIdentifiers list, so it is
        // built by hand instead of through sendError.
        if (ambiguousIdentifiers.size() > 0) {
            JsonObject root = new JsonObject();
            root.addProperty("ok", false);
            JsonObject error = new JsonObject();
            error.addProperty("code", "ambiguous_identifier");
            error.addProperty("message", "One or more identifiers matched multiple DLC entries.");
            error.add("ambiguousIdentifiers", ambiguousIdentifiers);
            root.add("error", error);
            sendJson(exchange, 409, root);
            return;
        }
        // Keyed by id in request order with putIfAbsent, so the same item named twice, by id and
        // by identifier, is changed and reported once.
        LinkedHashMap<String, DlcItem> requestedItems = new LinkedHashMap<>();
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcItem item = itemById.get(id);
            if (item == null) {
                unknownIds.add(id);
                continue;
            }
            requestedItems.putIfAbsent(id, item);
        }
        for (String identifier : identifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            List<DlcItem> matches = itemsByIdentifier.get(identifier);
            if (matches == null || matches.isEmpty()) {
                unknownIdentifiers.add(identifier);
                continue;
            }
            // Ambiguous identifiers were turned away above, so a match list here holds exactly one
            // item.
            DlcItem item = matches.get(0);
            requestedItems.putIfAbsent(item.getId(), item);
        }
        JsonArray linkedChanges = new JsonArray();
        // Example: enabling A whose dependency B is off gives changes [A] and linkedChanges [B].
        // Disabling B, on which A depends, gives changes [B] and linkedChanges [A] plus any hidden
        // dependencies collected for A.
        if (enabled) {
            // The dependencies to add come from the requested items alone; they are merged into
            // plannedItems so the conflict check covers them too.
            DlcRuntimeState.DependencyBatchResult dependencyResult = DlcRuntimeState.collectMissingDependencies(requestedItems.values());
            LinkedHashMap<String, DlcItem> plannedItems = new LinkedHashMap<>(requestedItems);
            for (DlcItem item : dependencyResult.getItemsToEnable()) {
                if (item != null) {
                    plannedItems.putIfAbsent(item.getId(), item);
                }
            }
            // Conflicts are checked on requested items plus the dependencies they pull in, before
            // anything is written. A conflict returns 409 with both sides of each pair and leaves
            // every override unchanged.
            DlcRuntimeState.ConflictBatchResult conflictResult = DlcRuntimeState.collectConflicts(plannedItems.values());
            // Each conflict side is looked up by identifier. When the lookup fails,
            // toConflictItemJson falls back to the raw name with an empty id.
            if (!conflictResult.getLines().isEmpty()) {
                JsonObject root = new JsonObject();
                root.addProperty("ok", false);
                JsonObject error = new JsonObject();
                error.addProperty("code", "conflicts_detected");
                error.addProperty("message", "One or more DLC conflicts prevent enabling the requested items.");
                JsonArray conflicts = new JsonArray();
                for (DlcRuntimeState.ConflictLine line : conflictResult.getLines()) {
                    JsonObject conflict = new JsonObject();
                    DlcItem left = DlcRuntimeState.getItemByIdentifier(line.getLeftName());
                    DlcItem right = DlcRuntimeState.getItemByIdentifier(line.getRightName());
                    conflict.add("left", toConflictItemJson(left, line.getLeftName()));
                    conflict.add("right", toConflictItemJson(right, line.getRightName()));
                    conflicts.add(conflict);
                }
                error.add("conflicts", conflicts);
                error.add("unknownIds", unknownIds.deepCopy());
                error.add("unknownIdentifiers", unknownIdentifiers.deepCopy());
                root.add("error", error);
                sendJson(exchange, 409, root);
                return;
            }
            // Requested items are written first and reported with linked=false; dependencies
            // already in the request are skipped below so they are not reported twice.
            for (DlcItem item : requestedItems.values()) {
                applyOverrideState(item, true);
                changed.add(toChangeJson(item, true, false));
            }
            for (DlcItem item : dependencyResult.getItemsToEnable()) {
                if (item == null || requestedItems.containsKey(item.getId())) {
                    continue;
                }
                applyOverrideState(item, true);
                linkedChanges.add(toChangeJson(item, true, true));
            }
        } else {
            // Dependents are collected recursively for each requested item and de-duplicated by
            // id.
            LinkedHashMap<String, DlcItem> linkedToDisable = new LinkedHashMap<>();
            for (DlcItem item : requestedItems.values()) {
                for (DlcItem dependent : DlcRuntimeState.collectDependentsRecursive(item)) {
                    if (dependent == null) {
                        continue;
                    }
                    linkedToDisable.putIfAbsent(dependent.getId(), dependent);
                }
            }
            // Hidden dependencies are collected from the dependents, not from the requested items,
            // and join the same linked set.
            Set<DlcItem> hiddenDependencies = DlcRuntimeState.collectHiddenDependenciesToDisable(linkedToDisable.values());
            for (DlcItem item : hiddenDependencies) {
                if (item == null) {
                    continue;
                }
                linkedToDisable.putIfAbsent(item.getId(), item);
            }
            // Requested items are reported as changes and everything else pulled in as
            // linkedChanges; the containsKey check keeps a requested item out of the linked list.
            for (DlcItem item : requestedItems.values()) {
                applyOverrideState(item, false);
                changed.add(toChangeJson(item, false, false));
            }
            for (DlcItem item : linkedToDisable.values()) {
                if (item == null || requestedItems.containsKey(item.getId())) {
                    continue;
                }
                applyOverrideState(item, false);
                linkedChanges.add(toChangeJson(item, false, true));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("enabled", enabled);
        data.add("changes", changed);
        data.add("linkedChanges", linkedChanges);
        data.add("unknownIds", unknownIds);
        data.add("unknownIdentifiers", unknownIdentifiers);
        // The listener runs after all overrides are stored and before the response is sent.
        notifyClientStateChanged();
        sendOk(exchange, data);
    }

    /**
     * Stores the wanted state as an override unless it matches the baseline, in which case any
     * override is cleared, so the item stops being pending. Example: baseline true, disable stores
     * override false; a later enable clears it. With no baseline the override is always stored.
     */
    private static void applyOverrideState(DlcItem item, boolean enabled) {
        if (item == null || item.getId() == null || item.getId().isBlank()) {
            return;
        }
        Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
        if (baseline != null && baseline == enabled) {
            DlcRuntimeState.clearOverride(item.getId());
        } else {
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * pending is worked out from the requested value, not from item.isEnabled(), because the item
     * object still holds the state it had before this request.
     */
    private static JsonObject toChangeJson(DlcItem item, boolean enabled, boolean linked) {
        JsonObject entry = new JsonObject();
        if (item == null) {
            entry.addProperty("enabled", enabled);
            entry.addProperty("linked", linked);
            return entry;
        }
        entry.addProperty("id", blank(item.getId()));
        entry.addProperty("identifier", blank(item.getIdentifier()));
        entry.addProperty("name", resolveApiDisplayName(item));
        entry.addProperty("enabled", enabled);
        entry.addProperty("pending", DlcRuntimeState.isBaselineDifferent(item.getId(), enabled));
        entry.addProperty("linked", linked);
        return entry;
    }

    /**
     * Used for conflict sides. When no item was found, the raw identifier from the conflict line
     * fills both identifier and name, and id stays empty.
     */
    private static JsonObject toConflictItemJson(DlcItem item, String fallbackIdentifier) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item == null ? "" : blank(item.getId()));
        json.addProperty("identifier", item == null ? blank(fallbackIdentifier) : blank(item.getIdentifier()));
        json.addProperty("name", item == null ? blank(fallbackIdentifier) : resolveApiDisplayName(item));
        return json;
    }

    /**
     * Picks the name shown in API replies: the en_us display name, then the first non-blank
     * display name in the map's own order, then the item name, then the identifier, and "" for a
     * null item.
     */
    private static String resolveApiDisplayName(DlcItem item) {
        if (item == null) {
            return "";
        }
        Map<String, String> displayNames = item.getDisplayNames();
        if (displayNames != null && !displayNames.isEmpty()) {
            String english = blank(displayNames.get("en_us"));
            if (!english.isBlank()) {
                return english;
            }
            for (String value : displayNames.values()) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        String name = blank(item.getName());
        return name.isBlank() ? blank(item.getIdentifier()) : name;
    }

    /**
     * Turns every pending override into a real change through DlcApplier, then makes the applied
     * states the new baseline.
     */
    private static void handleDlcApplyPending(HttpExchange exchange, String modeRaw) throws IOException {
        String normalizedMode = blank(modeRaw).toLowerCase(Locale.ROOT);
        ApplyMode applyMode;
        String responseMode;
        // Mode is case-insensitive but not trimmed: blank or "Restart" give RESTART_ONLY and
        // "RELOAD" gives TRY_HOT_RELOAD, while " reload" with a space fails with 400.
        if (normalizedMode.isBlank() || "restart".equals(normalizedMode)) {
            applyMode = ApplyMode.RESTART_ONLY;
            responseMode = "restart";
        } else if ("reload".equals(normalizedMode)) {
            applyMode = ApplyMode.TRY_HOT_RELOAD;
            responseMode = "reload";
        } else {
            sendError(exchange, 400, "invalid_mode", "mode must be either 'restart' or 'reload'.");
            return;
        }
        // A fresh scan applies the current overrides, so items carry the states that will be
        // applied.
        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        List<DlcItem> items = new ArrayList<>();
        for (List<DlcItem> group : grouped.values()) {
            if (group == null) {
                continue;
            }
            for (DlcItem item : group) {
                if (item == null) {
                    continue;
                }
                items.add(item);
            }
        }
        JsonArray appliedChanges = new JsonArray();
        int changedCount = 0;
        // Only items whose effective state differs from the baseline are counted and listed in
        // appliedChanges.
        for (DlcItem item : items) {
            if (item == null || item.getId() == null) {
                continue;
            }
            if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                continue;
            }
            changedCount++;
            JsonObject applied = new JsonObject();
            applied.addProperty("id", item.getId());
            applied.addProperty("enabled", item.isEnabled());
            appliedChanges.add(applied);
        }
        // With nothing pending the applier is never called.
        if (changedCount == 0) {
            sendError(exchange, 400, "changes_empty", "No pending DLC changes were provided.");
            return;
        }
        // The full item list is handed to the applier, not just the changed items.
        DlcApplier.ApplyResult result = DlcApplier.apply(items, applyMode);
        // Done whatever flags the result holds: each item's current state becomes its baseline and
        // its override is dropped, so handleDlcPending reports nothing afterwards.
        for (DlcItem item : items) {
            if (item == null || item.getId() == null) {
                continue;
            }
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
            DlcRuntimeState.clearOverride(item.getId());
        }
        notifyClientStateChanged();
        JsonObject data = new JsonObject();
        data.addProperty("mode", responseMode);
        data.addProperty("changedCount", changedCount);
        data.addProperty("requiresRestart", result.requiresRestart());
        data.addProperty("hotReloaded", result.hotReloaded());
        data.add("appliedChanges", appliedChanges);
        data.add("messages", toStringArray(result.messages()));
        sendOk(exchange, data);
    }

    /**
     * Runs the client-state listener, if one is set, after toggles or an apply.
     */
    private static void notifyClientStateChanged() {
        // The volatile field is read once into a local, so a concurrent
        // setClientStateChangedListener(null) cannot clear it between the null check and run.
        Runnable listener = clientStateChangedListener;
        if (listener == null) {
            return;
        }
        // Throwable is caught so a failing listener cannot turn an already-completed change into a
        // 500 reply.
        try {
            listener.run();
        } catch (Throwable ex) {
            LOGGER.debug("[dlc-manager] client state changed listener failed", ex);
        }
    }
    /**
     * The language comes from the X-Dlc-Lang header, and is "" when absent.
     */
    private static void handleRemoteList(HttpExchange exchange) throws IOException {
        String lang = blank(exchange.getRequestHeaders().getFirst("X-Dlc-Lang"));
        JsonObject data = new JsonObject();
        // Gson serializes the service's item objects by reflection, so their field names become
        // the JSON keys.
        data.add("items", GSON.toJsonTree(DlcServerDownloadService.collectMissingRemoteItems(DlcPathConfig.getDlcRoot(), lang)));
        sendOk(exchange, data);
    }
    /**
     * Runs the download to completion on the request thread; the /start variant below hands back a
     * status object instead.
     */
    private static void handleRemoteDownload(HttpExchange exchange) throws IOException {
        DlcServerDownloadService.DownloadResult result = DlcServerDownloadService.downloadMissingRemote(DlcPathConfig.getDlcRoot());
        JsonObject data = new JsonObject();
        data.addProperty("success", result.success);
        data.addProperty("downloaded", result.downloadedCount);
        data.addProperty("error", result.error == null ? "" : result.error);
        sendOk(exchange, data);
    }
    /**
     * Keys and language come from the JSON body here, while the matching status endpoint reads the
     * language from the X-Dlc-Lang header.
     */
    private static void handleRemoteDownloadStart(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        // A missing or empty "keys" array passes an empty list to the service.
        List<String> keys = readStringArray(request, "keys");
        String lang = blank(getString(request, "lang"));
        DlcServerRemoteStatus status = DlcServerDownloadService.startRemoteDownload(DlcPathConfig.getDlcRoot(), keys, lang);
        JsonObject data = new JsonObject();
        data.add("status", GSON.toJsonTree(status));
        sendOk(exchange, data);
    }
    /**
     * Meant for polling the download started through /api/remote/download/start.
     */
    private static void handleRemoteDownloadStatus(HttpExchange exchange) throws IOException {
        String lang = blank(exchange.getRequestHeaders().getFirst("X-Dlc-Lang"));
        DlcServerRemoteStatus status = DlcServerDownloadService.getRemoteDownloadStatus(lang);
        JsonObject data = new JsonObject();
        data.add("status", GSON.toJsonTree(status));
        sendOk(exchange, data);
    }
    /**
     * Same header-driven language as the remote list.
     */
    private static void handleRequiredList(HttpExchange exchange) throws IOException {
        String lang = blank(exchange.getRequestHeaders().getFirst("X-Dlc-Lang"));
        List<DlcServerRequiredItem> items = DlcServerDownloadService.collectRequiredItems(DlcPathConfig.getDlcRoot(), lang);
        JsonObject data = new JsonObject();
        data.add("items", GSON.toJsonTree(items));
        sendOk(exchange, data);
    }
    /**
     * Starts a required-item download for the given ids and returns its first status for polling
     * through the status endpoint.
     */
    private static void handleRequiredDownloadStart(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        List<String> ids = readStringArray(request, "ids");
        String lang = blank(getString(request, "lang"));
        DlcServerRequiredStatus status = DlcServerDownloadService.startRequiredDownload(DlcPathConfig.getDlcRoot(), ids, lang);
        JsonObject data = new JsonObject();
        data.add("status", GSON.toJsonTree(status));
        sendOk(exchange, data);
    }
    /**
     * Polling counterpart of the required-download start; the language comes from the header.
     */
    private static void handleRequiredDownloadStatus(HttpExchange exchange) throws IOException {
        String lang = blank(exchange.getRequestHeaders().getFirst("X-Dlc-Lang"));
        DlcServerRequiredStatus status = DlcServerDownloadService.getRequiredDownloadStatus(lang);
        JsonObject data = new JsonObject();
        data.add("status", GSON.toJsonTree(status));
        sendOk(exchange, data);
    }
    /**
     * Replies with the boolean returned by cancelRequiredDownload.
     */
    private static void handleRequiredDownloadCancel(HttpExchange exchange) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("canceled", DlcServerDownloadService.cancelRequiredDownload());
        sendOk(exchange, data);
    }
    /**
     * ids come from the body's "ids" array; the reply holds whatever count or flag
     * uninstallRequired returns as "removed".
     */
    private static void handleRequiredUninstall(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        List<String> ids = readStringArray(request, "ids");
        JsonObject data = new JsonObject();
        data.addProperty("removed", DlcServerDownloadService.uninstallRequired(DlcPathConfig.getDlcRoot(), ids));
        sendOk(exchange, data);
    }
    /**
     * Same body shape as uninstall; the service result is returned as "applied".
     */
    private static void handleRequiredApply(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        List<String> ids = readStringArray(request, "ids");
        JsonObject data = new JsonObject();
        data.addProperty("applied", DlcServerDownloadService.applyRequiredByIds(DlcPathConfig.getDlcRoot(), ids));
        sendOk(exchange, data);
    }
    /**
     * Type detection only; nothing is read from disk.
     */
    private static void handleDetectType(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String name = request == null ? "" : blank(getString(request, "name"));
        String path = request == null ? "" : blank(getString(request, "path"));
        String content = request == null ? "" : blank(getString(request, "content"));
        String type = detectDcType(name, path, content);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("supported", isSupportedType(type));
        sendOk(exchange, data);
    }
    /**
     * Checks .dc content without writing it. valid is false only when some issue has severity
     * "error"; warnings leave it true.
     */
    private static void handleValidate(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String name = request == null ? "" : blank(getString(request, "name"));
        String path = request == null ? "" : blank(getString(request, "path"));
        String content = request == null ? "" : blank(getString(request, "content"));
        String explicitType = request == null ? "" : blank(getString(request, "type"));
        // An explicit type wins and is trimmed and lower-cased; otherwise it is found from name,
        // path and content.
        String type = explicitType.isBlank() ? detectDcType(name, path, content) : explicitType.trim().toLowerCase(Locale.ROOT);
        JsonArray issues = new JsonArray();
        // Blank content is an error, and parsing is skipped for it below.
        if (content.isBlank()) {
            issues.add(issue("error", "schema", "content", "Content is empty."));
        }
        // An undetectable type is only a warning. Content of unknown type is never parsed, so it
        // can still come back valid.
        if ("unknown".equals(type)) {
            issues.add(issue("warning", "schema", "type", "Unable to detect config type."));
        }
        JsonObject parsed = null;
        // Types outside isSupportedType, such as required_notice, are not parsed and get no schema
        // checks.
        if (!content.isBlank() && isSupportedType(type)) {
            parsed = parseDc(type, name, content);
            if (parsed == null) {
                issues.add(issue("error", "syntax", "content", "Failed to parse DC content."));
            }
        }
        if (parsed != null) {
            validateParsed(type, parsed, issues);
        }
        // Example: issues [warning type] give valid=true, while [error content, warning type] give
        // valid=false.
        boolean valid = true;
        for (JsonElement element : issues) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            String severity = getString(element.getAsJsonObject(), "severity");
            if ("error".equalsIgnoreCase(severity)) {
                valid = false;
                break;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("supported", isSupportedType(type));
        data.addProperty("valid", valid);
        data.add("issues", issues);
        sendOk(exchange, data);
    }

    /**
     * Reads one .dc file from a DLC root. The path must pass resolveRequestedDcPath with
     * allowCreate false, so it must already exist in an allowed location.
     */
    private static void handleReadDc(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        // null covers a blank path, no roots, a path outside every root, and a file that is not an
        // allowed .dc file.
        ResolvedDcPath resolved = resolveRequestedDcPath(request, false);
        if (resolved == null) {
            sendError(exchange, 400, "invalid_path", "Requested path is outside the allowed DLC config workspace.");
            return;
        }
        // resolveRequestedDcPath only checks existence, so a directory named like a .dc file is
        // turned away here with 404.
        if (!Files.exists(resolved.absolutePath()) || !Files.isRegularFile(resolved.absolutePath())) {
            sendError(exchange, 404, "not_found", "Requested DC file does not exist.");
            return;
        }
        String content = Files.readString(resolved.absolutePath(), StandardCharsets.UTF_8);
        // Type detection here has the real content, so update files are recognised, unlike in the
        // root listing.
        String type = detectDcType(resolved.absolutePath().getFileName() == null ? "" : resolved.absolutePath().getFileName().toString(), resolved.relativePath(), content);
        JsonObject data = new JsonObject();
        data.addProperty("name", resolved.absolutePath().getFileName() == null ? resolved.relativePath() : resolved.absolutePath().getFileName().toString());
        data.addProperty("path", resolved.relativePath());
        data.addProperty("rootIndex", resolved.rootIndex());
        data.addProperty("type", type);
        data.addProperty("supported", isSupportedType(type));
        data.addProperty("content", content);
        sendOk(exchange, data);
    }

    /**
     * Writes a .dc file into a DLC root and creates missing parent folders. Supported types must
     * parse before anything is written; unknown and unsupported types are written without checks.
     */
    private static void handleWriteDc(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String content = request == null ? "" : blank(getString(request, "content"));
        // Blank content is rejected before the path is looked at, so an empty body never clears a
        // file.
        if (content.isBlank()) {
            sendError(exchange, 400, "content_empty", "Content is empty.");
            return;
        }
        // allowCreate true lets a new file be placed in an allowed subfolder that does not yet
        // exist on disk.
        ResolvedDcPath resolved = resolveRequestedDcPath(request, true);
        if (resolved == null) {
            sendError(exchange, 400, "invalid_path", "Requested path is outside the allowed DLC config workspace.");
            return;
        }
        // Same type choice as validate: an explicit type wins over detection.
        String explicitType = request == null ? "" : blank(getString(request, "type"));
        String detectedType = explicitType.isBlank()
                ? detectDcType(resolved.absolutePath().getFileName() == null ? "" : resolved.absolutePath().getFileName().toString(), resolved.relativePath(), content)
                : explicitType.trim().toLowerCase(Locale.ROOT);
        // Only parsing is checked here; the schema rules in validateParsed are not applied on
        // write.
        if (isSupportedType(detectedType)) {
            JsonObject parsed = parseDc(detectedType, resolved.absolutePath().getFileName() == null ? "" : resolved.absolutePath().getFileName().toString(), content);
            if (parsed == null) {
                sendError(exchange, 400, "parse_failed", "Failed to parse DC content.");
                return;
            }
        }
        // The parent always lies inside the root, because resolveRequestedDcPath checked the
        // target.
        Path parent = resolved.absolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Any existing file is overwritten.
        Files.writeString(resolved.absolutePath(), content, StandardCharsets.UTF_8);
        JsonObject data = new JsonObject();
        data.addProperty("name", resolved.absolutePath().getFileName() == null ? resolved.relativePath() : resolved.absolutePath().getFileName().toString());
        data.addProperty("path", resolved.relativePath());
        data.addProperty("rootIndex", resolved.rootIndex());
        data.addProperty("type", detectedType);
        data.addProperty("supported", isSupportedType(detectedType));
        data.addProperty("written", true);
        sendOk(exchange, data);
    }

    /**
     * Fetches text from a caller-given URL for display as a notice.
     */
    private static void handleNoticeContent(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String url = blank(getString(request, "url"));
        if (url.isBlank()) {
            sendError(exchange, 400, "url_missing", "URL is required.");
            return;
        }
        // Any fetch failure, non-2xx status or blank body gives null, which is sent as "" inside a
        // normal ok reply.
        String content = fetchNoticeContent(url);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("content", content == null ? "" : content);
        sendOk(exchange, data);
    }

    /**
     * Creates a file or folder under the game directory. Content comes from a source file under
     * the game directory, from Base64 bytes, or from plain text, in that order of priority.
     */
    private static void handleFileAdd(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String pathRaw = blank(getString(request, "path"));
        if (pathRaw.isBlank()) {
            sendError(exchange, 400, "path_missing", "Target path is required.");
            return;
        }
        // The target must normalize to a path inside the game directory; see
        // resolveGameRelativePath.
        Path target = resolveWritableGamePath(pathRaw);
        if (target == null) {
            sendError(exchange, 400, "invalid_path", "Target path is outside the allowed game workspace.");
            return;
        }
        // getString never returns null, so a request with no content fields writes an empty file
        // below.
        String content = getString(request, "content");
        String base64 = blank(getString(request, "contentBase64"));
        String sourceRaw = blank(getString(request, "source"));
        // The flag is read case-insensitively; "true" as a string also counts, and any other value
        // is false.
        boolean directory = getBoolean(request, "directory");
        if (directory) {
            Files.createDirectories(target);
            JsonObject data = new JsonObject();
            data.addProperty("path", toGameRelativePath(target));
            data.addProperty("created", true);
            data.addProperty("directory", true);
            sendOk(exchange, data);
            return;
        }
        // Parent folders are created before the copy or write, so a deep new path works in one
        // call.
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Copying is checked first, so a request with both source and contentBase64 copies and
        // ignores the Base64 data.
        if (!sourceRaw.isBlank()) {
            Path source = resolveReadableGamePath(sourceRaw);
            if (source == null || !Files.exists(source)) {
                sendError(exchange, 400, "invalid_source", "Source path is invalid.");
                return;
            }
            // No REPLACE_EXISTING option is given, so Files.copy throws FileAlreadyExistsException
            // when the target exists, and the handler replies 500.
            Files.copy(source, target);
        } else if (!base64.isBlank()) {
            // Base64 text that is not valid makes the decoder throw IllegalArgumentException,
            // which becomes a 500 reply.
            byte[] bytes = Base64.getDecoder().decode(base64);
            Files.write(target, bytes);
        } else {
            // Text content is written as UTF-8 and replaces any existing file.
            Files.writeString(target, content, StandardCharsets.UTF_8);
        }
        JsonObject data = new JsonObject();
        data.addProperty("path", toGameRelativePath(target));
        data.addProperty("created", true);
        sendOk(exchange, data);
    }

    /**
     * Deletes a file or a whole folder tree under the game directory.
     */
    private static void handleFileDelete(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String pathRaw = blank(getString(request, "path"));
        if (pathRaw.isBlank()) {
            sendError(exchange, 400, "path_missing", "Target path is required.");
            return;
        }
        // A blank path never gets here, but "." or "x/.." would resolve to the game directory
        // itself and is turned away by the check below.
        Path target = resolveReadableGamePath(pathRaw);
        // The game directory itself is not a path inside it.
        if (target == null || target.equals(DlcPaths.gameDir().normalize())) {
            sendError(exchange, 400, "invalid_path", "Target path is outside the allowed game workspace.");
            return;
        }
        // deleted is false when nothing existed at the path; that is still an ok reply.
        boolean deleted = deleteRecursiveIfExists(target);
        JsonObject data = new JsonObject();
        data.addProperty("path", toGameRelativePath(target));
        data.addProperty("deleted", deleted);
        sendOk(exchange, data);
    }

    /**
     * Moves a file or folder inside the game directory and overwrites the target. Both ends must
     * resolve inside the game directory.
     */
    private static void handleFileMove(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String fromRaw = blank(getString(request, "from"));
        String toRaw = blank(getString(request, "to"));
        if (fromRaw.isBlank() || toRaw.isBlank()) {
            sendError(exchange, 400, "path_missing", "Both from and to paths are required.");
            return;
        }
        // from and to use the same resolution rule; the two method names only mark their role.
        Path source = resolveReadableGamePath(fromRaw);
        Path target = resolveWritableGamePath(toRaw);
        if (source == null || target == null) {
            sendError(exchange, 400, "invalid_path", "Path is outside the allowed game workspace.");
            return;
        }
        // A missing source gets 404, which sets it apart from a path outside the workspace (400).
        if (!Files.exists(source)) {
            sendError(exchange, 404, "not_found", "Source path does not exist.");
            return;
        }
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // REPLACE_EXISTING lets the move overwrite an existing target.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        JsonObject data = new JsonObject();
        data.addProperty("from", toGameRelativePath(source));
        data.addProperty("to", toGameRelativePath(target));
        data.addProperty("moved", true);
        sendOk(exchange, data);
    }

    /**
     * Renames a file or folder in place, keeping it in the same parent folder.
     */
    private static void handleFileRename(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String pathRaw = blank(getString(request, "path"));
        String nameRaw = blank(getString(request, "name"));
        if (pathRaw.isBlank() || nameRaw.isBlank()) {
            sendError(exchange, 400, "path_missing", "Path and new name are required.");
            return;
        }
        // Separators and dot names are refused, so the new name is always a single entry in the
        // source's own folder.
        if (nameRaw.contains("/") || nameRaw.contains("\\") || ".".equals(nameRaw) || "..".equals(nameRaw)) {
            sendError(exchange, 400, "invalid_name", "New name is invalid.");
            return;
        }
        Path source = resolveReadableGamePath(pathRaw);
        if (source == null) {
            sendError(exchange, 400, "invalid_path", "Path is outside the allowed game workspace.");
            return;
        }
        if (!Files.exists(source)) {
            sendError(exchange, 404, "not_found", "Source path does not exist.");
            return;
        }
        // parent is null only for a path with a single element, which cannot be renamed.
        Path parent = source.getParent();
        if (parent == null) {
            sendError(exchange, 400, "invalid_path", "Source path cannot be renamed.");
            return;
        }
        // The normalized target is checked against the game directory again before moving.
        Path target = parent.resolve(nameRaw).normalize();
        if (!target.startsWith(DlcPaths.gameDir().normalize())) {
            sendError(exchange, 400, "invalid_path", "Target path is outside the allowed game workspace.");
            return;
        }
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        JsonObject data = new JsonObject();
        data.addProperty("from", toGameRelativePath(source));
        data.addProperty("to", toGameRelativePath(target));
        data.addProperty("renamed", true);
        sendOk(exchange, data);
    }

    /**
     * Takes the raw request body as the file's bytes, not JSON, so binary files can be sent
     * without Base64.
     */
    private static void handleFileUpload(HttpExchange exchange) throws IOException {
        // The ?path= query value wins; the X-Dlc-Path header is used only when the query has none.
        String pathRaw = blank(getQueryParam(exchange.getRequestURI(), "path"));
        if (pathRaw.isBlank()) {
            pathRaw = blank(exchange.getRequestHeaders().getFirst("X-Dlc-Path"));
        }
        if (pathRaw.isBlank()) {
            sendError(exchange, 400, "path_missing", "Upload target path is required.");
            return;
        }
        Path target = resolveWritableGamePath(pathRaw);
        if (target == null) {
            sendError(exchange, 400, "invalid_path", "Target path is outside the allowed game workspace.");
            return;
        }
        // The whole body is read into memory before anything is written.
        byte[] body = exchange.getRequestBody().readAllBytes();
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Overwrites any existing file at the target.
        Files.write(target, body);
        JsonObject data = new JsonObject();
        data.addProperty("path", toGameRelativePath(target));
        data.addProperty("uploaded", true);
        data.addProperty("size", body.length);
        sendOk(exchange, data);
    }

    /**
     * Reports rollback status and the update history from the version file under the first DLC
     * root.
     */
    private static void handleUpdateState(HttpExchange exchange) throws IOException {
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        DlcUpdateVersion version = dlcRoot == null ? null : DlcUpdateVersion.load(dlcRoot);
        String base = version == null ? "" : blank(version.getBase());
        String dlc = version == null ? "" : blank(version.getDlc());
        String rollbackFrom = version == null ? "" : blank(version.getRollbackFrom());
        // Whether a rollback marker is active decides which history is shown: the one starting
        // from rollbackFrom, or the full history.
        boolean rolledBack = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, base, dlc);
        List<DlcUpdateMeta> history = rolledBack
                ? DlcUpdateService.listUpdateHistoryFrom(rollbackFrom)
                : DlcUpdateService.listUpdateHistory();
        JsonObject data = new JsonObject();
        data.addProperty("rollbackFrom", rollbackFrom);
        data.addProperty("rolledBack", rolledBack);
        data.add("history", GSON.toJsonTree(history == null ? List.of() : history));
        sendOk(exchange, data);
    }

    /**
     * Lists the update packages returned by DlcUpdateService.checkForUpdates.
     */
    private static void handleUpdateList(HttpExchange exchange) throws IOException {
        DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
        JsonObject data = new JsonObject();
        JsonArray updates = new JsonArray();
        if (result != null && result.getUpdates() != null) {
            for (DlcUpdatePackage pkg : result.getUpdates()) {
                JsonObject row = toUpdatePackageJson(pkg);
                // Packages with no manifest or version are dropped, and hasUpdates counts only the
                // rows kept.
                if (row != null) {
                    updates.add(row);
                }
            }
        }
        data.add("updates", updates);
        data.addProperty("hasUpdates", updates.size() > 0);
        sendOk(exchange, data);
    }

    /**
     * Applies a chain of update packages and reports the outcome flags.
     */
    private static void handleUpdateApply(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String baseOld = blank(getString(request, "baseOld"));
        String dlcOld = blank(getString(request, "dlcOld"));
        String baseNew = blank(getString(request, "baseNew"));
        String dlcNew = blank(getString(request, "dlcNew"));
        List<DlcUpdatePackage> updates;
        // An explicit chain is resolved only when all four version fields are given. If even one
        // is blank, whatever checkForUpdates finds is applied instead.
        if (!baseOld.isBlank() && !dlcOld.isBlank() && !baseNew.isBlank() && !dlcNew.isBlank()) {
            updates = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        } else {
            DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
            updates = result == null ? List.of() : result.getUpdates();
        }
        // A null result makes every flag false and the message empty; the reply stays ok, so
        // callers must read "success".
        DlcUpdateService.UpdateApplyResult apply = DlcUpdateService.applyUpdates(updates, false);
        JsonObject data = new JsonObject();
        data.addProperty("success", apply != null && apply.isSuccess());
        data.addProperty("missing", apply != null && apply.isMissing());
        data.addProperty("message", apply == null ? "" : blank(apply.getMessage()));
        data.add("missingPaths", toStringArray(apply == null ? List.of() : apply.getMissingPaths()));
        data.addProperty("addedRequired", apply != null && apply.hasRequiredAdd());
        data.addProperty("addedRemote", apply != null && apply.hasRemoteAdd());
        sendOk(exchange, data);
    }

    /**
     * Rolls back to the named target; a blank target is refused before the service is called.
     */
    private static void handleUpdateRollback(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String target = blank(getString(request, "target"));
        if (target.isBlank()) {
            sendError(exchange, 400, "target_missing", "Rollback target is required.");
            return;
        }
        DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(target);
        JsonObject data = new JsonObject();
        data.addProperty("success", result != null && result.isSuccess());
        data.addProperty("message", result == null ? "" : blank(result.getMessage()));
        data.addProperty("version", result == null ? "" : blank(result.getVersion()));
        sendOk(exchange, data);
    }

    /**
     * Imports an update package file already present under the game directory.
     */
    private static void handleUpdateImport(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String rawPath = blank(getString(request, "path"));
        // A blank path resolves to the game directory itself, which is not a regular file, so it
        // fails with 400 below.
        Path source = resolveGameRelativePath(rawPath);
        if (source == null || !Files.exists(source) || !Files.isRegularFile(source)) {
            sendError(exchange, 400, "invalid_path", "Update package path is invalid.");
            return;
        }
        // The reply echoes the absolute resolved path, not the path as it was sent.
        boolean ok = DlcUpdateService.importUpdatePackage(source);
        JsonObject data = new JsonObject();
        data.addProperty("success", ok);
        data.addProperty("path", source.toString());
        sendOk(exchange, data);
    }

    /**
     * Downloads an update package into the update folder and imports it. Download and import
     * failures come back inside an ok reply, with success=false and a message.
     */
    private static void handleUpdateImportUrl(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonBody(exchange);
        String url = blank(getString(request, "url"));
        String fileName = blank(getString(request, "fileName"));
        if (url.isBlank()) {
            sendError(exchange, 400, "url_missing", "URL is required.");
            return;
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            sendError(exchange, 400, "missing_dlc_root", "Missing DLC root.");
            return;
        }
        boolean ok = false;
        String message = "";
        Path downloaded = null;
        try {
            // fileName is passed on even when blank.
            downloaded = DlcDownloadService.download(url, updateDir, fileName, null, null);
            ok = DlcUpdateService.importUpdatePackage(downloaded);
            if (!ok) {
                message = "import_failed";
            }
        } catch (DlcDownloadService.DownloadCanceledException ex) {
            // A cancelled download is reported as "canceled" rather than as an error.
            message = "canceled";
        } catch (Exception ex) {
            // A null exception message becomes "download_failed". downloadedPath stays "" when the
            // download itself threw, but is set when only the import failed.
            message = ex.getMessage() == null ? "download_failed" : ex.getMessage();
        }
        JsonObject data = new JsonObject();
        data.addProperty("success", ok);
        data.addProperty("message", message);
        data.addProperty("downloadedPath", downloaded == null ? "" : downloaded.toString());
        sendOk(exchange, data);
    }

    /**
     * Adds schema errors for the parsed config of each type. Sections are looked up ignoring case.
     * A missing section gives null, and then every required key in it is reported missing. preset
     * and notice, and any other type not listed, get no checks.
     */
    private static void validateParsed(String type, JsonObject root, JsonArray issues) {
        switch (type) {
            case "info" -> {
                requireString(issues, getSection(root, "basic"), "identifier", "[basic].identifier is required.");
                requireString(issues, getSection(root, "basic"), "file_name", "[basic].file_name is required.");
                String itemType = getString(getSection(root, "basic"), "type");
                // For info, appliedTarget is needed only when [basic].type is others or config; it
                // is looked up at the top level, not inside [basic].
                if ("others".equalsIgnoreCase(blank(itemType)) || "config".equalsIgnoreCase(blank(itemType))) {
                    requireString(issues, root, "appliedTarget", "appliedTarget is required for info type others/config.");
                }
            }
            case "remote" -> {
                requireString(issues, getSection(root, "basic"), "identifier", "[basic].identifier is required.");
                requireString(issues, getSection(root, "basic"), "file_name", "[basic].file_name is required.");
                // One error covers the whole [download] section when none of its three source keys
                // has a value.
                if (!hasAnyDownloadSource(getSection(root, "download"))) {
                    issues.add(issue("error", "schema", "download", "At least one download source is required."));
                }
                String itemType = getString(getSection(root, "basic"), "type");
                if ("others".equalsIgnoreCase(blank(itemType))) {
                    requireString(issues, root, "appliedTarget", "appliedTarget is required for remote type others.");
                }
            }
            case "required" -> {
                requireString(issues, getSection(root, "basic"), "identifier", "[basic].identifier is required.");
                requireString(issues, getSection(root, "basic"), "file_name", "[basic].file_name is required.");
                if (!hasAnyDownloadSource(getSection(root, "download"))) {
                    issues.add(issue("error", "schema", "download", "At least one download source is required."));
                }
            }
            // redirect and version keys are read from the top level of the parsed object, not from
            // a section.
            case "redirect" -> requireString(issues, root, "RedirectUrl", "RedirectUrl is required.");
            case "version" -> {
                requireString(issues, root, "base", "base is required.");
                requireString(issues, root, "dlc", "dlc is required.");
            }
            case "update" -> {
                JsonObject version = getSection(root, "version");
                requireString(issues, version, "base", "[version].base is required.");
                requireString(issues, version, "dlc", "[version].dlc is required.");
                String baseNew = blank(getString(version, "base_new"));
                String dlcNew = blank(getString(version, "dlc_new"));
                // Either new version alone is enough; the error fires only when both are blank.
                if (baseNew.isBlank() && dlcNew.isBlank()) {
                    issues.add(issue("error", "schema", "version", "[version].base_new and [version].dlc_new cannot both be empty."));
                }
            }
        }
    }

    /**
     * True when at least one of Modrinth project id, CurseForge project id or direct URL is a
     * non-blank string.
     */
    private static boolean hasAnyDownloadSource(JsonObject download) {
        if (download == null) {
            return false;
        }
        return hasNonBlankString(download, "modrinth_projectid")
                || hasNonBlankString(download, "curseforge_projectid")
                || hasNonBlankString(download, "directUrl");
    }

    /**
     * Parses .dc text by writing it to a temp file, because DcConfigIO.read takes a path. Any
     * IOException gives null, which callers treat as a parse failure.
     */
    private static JsonObject parseDc(String type, String name, String content) {
        Path temp = null;
        try {
            // The given name only shapes the temp file's prefix; a blank name falls back to a
            // default per type.
            String fileName = name == null || name.isBlank() ? defaultFileName(type) : name;
            // Example: name "a.b.dc" gives prefix "a.b", and the ".dc" suffix keeps the file
            // looking like a .dc file to DcConfigIO.
            temp = Files.createTempFile(stripExtension(fileName), ".dc");
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            // info, remote and required use the structured DLC layout; every other type is parsed
            // as a generic file.
            DcConfigIO.Layout layout = usesStructuredLayout(type) ? DcConfigIO.Layout.DLC_STRUCTURED : DcConfigIO.Layout.GENERIC;
            return DcConfigIO.read(temp, layout);
        } catch (IOException ignored) {
            return null;
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean usesStructuredLayout(String type) {
        return "info".equals(type) || "remote".equals(type) || "required".equals(type);
    }

    /**
     * Used only when no name is given. required_notice shares notice.dc, and any type not listed
     * becomes "<type>.dc".
     */
    private static String defaultFileName(String type) {
        return switch (type) {
            case "version" -> "version.dc";
            case "notice" -> "notice.dc";
            case "redirect" -> "redirect.dc";
            case "update" -> "update.dc";
            case "required_notice" -> "notice.dc";
            default -> type + ".dc";
        };
    }

    /**
     * dot > 0 keeps a name that only starts with a dot whole: ".dc" stays ".dc", while "info.dc"
     * becomes "info".
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Guesses a .dc file's kind from its name, its path and its content, and returns the first
     * rule that matches. Order matters, because several rules overlap: remote/redirect/x.dc gives
     * "redirect" before the plain remote rule is reached.
     */
    private static String detectDcType(String name, String path, String content) {
        String lowerName = blank(name).toLowerCase(Locale.ROOT);
        // The leading "/" lets a path relative to the DLC root (info/a.dc) match "/info/" too.
        String lowerPath = ("/" + blank(path)).replace('\\', '/').toLowerCase(Locale.ROOT);
        String text = blank(content);
        // notice.dc becomes required_notice only when its content has a [download_desc] or
        // [manage_desc] section; otherwise it falls through to the later notice rule.
        if (lowerPath.contains("/required/notice.") || lowerName.equals("notice.dc")) {
            if (containsIgnoreCase(text, "[download_desc]") || containsIgnoreCase(text, "[manage_desc]")) {
                return "required_notice";
            }
        }
        // info/version.dc is caught here before the general /info/ rule.
        if (lowerPath.contains("/info/version.") || lowerName.equals("version.dc")) {
            return "version";
        }
        // Any content holding "RedirectUrl" counts as a redirect wherever the file lives.
        if (lowerPath.contains("/remote/redirect/") || lowerName.equals("redirect.dc") || containsIgnoreCase(text, "RedirectUrl")) {
            return "redirect";
        }
        // Content rules win over folder rules from here on: info/a.dc holding "[file]" is typed
        // update.
        if (containsIgnoreCase(text, "[version]") || containsIgnoreCase(text, "[file]") || containsIgnoreCase(text, "[update]")) {
            return "update";
        }
        // Folder rules, used when no earlier name or content rule matched.
        if (lowerPath.contains("/preset/")) {
            return "preset";
        }
        if (lowerPath.contains("/remote/")) {
            return "remote";
        }
        if (lowerPath.contains("/required/")) {
            return "required";
        }
        if (lowerPath.contains("/info/")) {
            return "info";
        }
        // Name and content hints for notices, checked only after the folder rules failed.
        if (lowerName.equals("notice.dc") || containsIgnoreCase(text, "isNoticeEnabled") || containsIgnoreCase(text, "[Contents]")) {
            return "notice";
        }
        // A download key with remote-only fields such as type =, AllowEnableByAll, conflicts or
        // alarm means remote; a download key alone means required.
        if (containsIgnoreCase(text, "modrinth_projectid") || containsIgnoreCase(text, "curseforge_projectid") || containsIgnoreCase(text, "directUrl")) {
            if (containsIgnoreCase(text, "type =") || containsIgnoreCase(text, "AllowEnableByAll") || containsIgnoreCase(text, "conflicts") || containsIgnoreCase(text, "alarm")) {
                return "remote";
            }
            return "required";
        }
        // Needs both markers: [DisplayName] alone does not make a preset.
        if (containsIgnoreCase(text, "[DisplayName]") && containsIgnoreCase(text, "enable")) {
            return "preset";
        }
        if (containsIgnoreCase(text, "file_name") || containsIgnoreCase(text, "identifier")) {
            return "info";
        }
        // Spacing matters: "base =" and "dlc =" match, but "base=1" does not.
        if (containsIgnoreCase(text, "base =") && containsIgnoreCase(text, "dlc =")) {
            return "version";
        }
        // Callers treat "unknown" as unsupported, and validate adds a warning for it.
        return "unknown";
    }

    /**
     * Types that can be parsed and checked. required_notice and unknown are excluded, so they are
     * neither parsed on validate nor checked on write.
     */
    private static boolean isSupportedType(String type) {
        return switch (type) {
            case "info", "remote", "required", "preset", "notice", "redirect", "update", "version" -> true;
            default -> false;
        };
    }

    /**
     * Builds one row for the update list. The package's dlc-old value is sent as "dlc" to pair
     * with "dlc_new". Returns null for packages with no manifest or version info.
     */
    private static JsonObject toUpdatePackageJson(DlcUpdatePackage pkg) {
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return null;
        }
        DlcUpdateManifest manifest = pkg.getManifest();
        DlcUpdateManifest.VersionInfo info = manifest.getVersion();
        JsonObject json = new JsonObject();
        json.addProperty("name", blank(pkg.getName()));
        json.addProperty("platform", blank(info.getPlatform()));
        json.addProperty("base", blank(info.getBase()));
        json.addProperty("base_new", blank(info.getBaseNew()));
        json.addProperty("dlc", blank(info.getDlcOld()));
        json.addProperty("dlc_new", blank(info.getDlcNew()));
        json.addProperty("hidden", manifest.isHidden());
        json.add("changelog", GSON.toJsonTree(manifest.getChangelog()));
        return json;
    }

    /**
     * Collects the .dc files a client may edit in one root: notice.dc at the root plus every .dc
     * file at any depth under the five known subfolders. Paths are relative to the root, and the
     * list is sorted by their forward-slash form.
     */
    private static List<Path> listEditableDcFiles(Path root) {
        List<Path> files = new ArrayList<>();
        if (root == null) {
            return files;
        }
        // Files.walk yields paths under this absolute root, so each can be relativized against it.
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path rootNotice = normalizedRoot.resolve("notice.dc").normalize();
        if (Files.isRegularFile(rootNotice)) {
            files.add(normalizedRoot.relativize(rootNotice));
        }
        // Same folder set that isAllowedDlcConfigPath accepts, so every listed file can be opened
        // by dc/read.
        for (String dirName : List.of("info", "remote", "required", "preset", "update")) {
            Path dir = normalizedRoot.resolve(dirName).normalize();
            if (!Files.isDirectory(dir)) {
                continue;
            }
            // An IOException opening one folder skips just that folder; the others are still
            // listed.
            try (Stream<Path> stream = Files.walk(dir)) {
                stream.filter(Files::isRegularFile)
                        .filter(DcConfigIO::isDc)
                        .map(path -> normalizedRoot.relativize(path.normalize()))
                        .sorted(Comparator.comparing(DlcApiService::normalizeRelativePath))
                        .forEach(files::add);
            } catch (IOException ignored) {
            }
        }
        // One final sort over all folders merges the root notice into the order; example:
        // info/a.dc < notice.dc < remote/b.dc.
        files.sort(Comparator.comparing(DlcApiService::normalizeRelativePath));
        return files;
    }

    /**
     * Maps a request's "path" and optional "rootIndex" onto a DLC root. It returns the root index,
     * the relative path and the absolute path, or null when no root allows it. When allowCreate is
     * false, the file must also exist.
     */
    private static ResolvedDcPath resolveRequestedDcPath(JsonObject request, boolean allowCreate) {
        String rawPath = request == null ? "" : blank(getString(request, "path"));
        if (rawPath.isBlank()) {
            return null;
        }
        List<Path> roots = DlcPathConfig.getDlcRoots();
        if (roots.isEmpty()) {
            return null;
        }
        // rootIndex may come as a number or a numeric string; when absent, all roots are tried.
        Integer requestedRootIndex = getOptionalInt(request, "rootIndex");
        Path candidate = DlcPaths.parsePathLenient(rawPath);
        if (candidate == null) {
            return null;
        }
        // Absolute paths are accepted only when they fall under one of the roots, optionally
        // limited to the requested root.
        if (candidate.isAbsolute()) {
            Path absolute = candidate.normalize();
            for (int i = 0; i < roots.size(); i++) {
                // Integer compared with int unboxes here, so this compares values, not references.
                if (requestedRootIndex != null && requestedRootIndex != i) {
                    continue;
                }
                Path root = roots.get(i).toAbsolutePath().normalize();
                if (absolute.startsWith(root) && isAllowedDlcConfigPath(root, absolute, allowCreate)) {
                    return new ResolvedDcPath(i, root.relativize(absolute), absolute);
                }
            }
            return null;
        }
        // Relative paths are tried against each root in order, and the first allowed result wins.
        // For reads this is the first root holding the file; for writes without rootIndex it is
        // always root 0 once the location is allowed.
        int start = requestedRootIndex == null ? 0 : requestedRootIndex;
        // A rootIndex past the last root gives start >= end, so the loop is skipped and null is
        // returned.
        int end = requestedRootIndex == null ? roots.size() : Math.min(roots.size(), requestedRootIndex + 1);
        for (int i = start; i < end; i++) {
            Path root = roots.get(i).toAbsolutePath().normalize();
            Path absolute = root.resolve(candidate).normalize();
            if (isAllowedDlcConfigPath(root, absolute, allowCreate)) {
                return new ResolvedDcPath(i, root.relativize(absolute), absolute);
            }
        }
        return null;
    }

    /**
     * Allows a .dc file either directly at the root (only notice.dc) or anywhere under info,
     * remote, required, preset or update. When allowCreate is false the file must also exist.
     * Example: "info/x.dc" and "notice.dc" pass; "version.dc" at the root and "../x.dc" fail.
     */
    private static boolean isAllowedDlcConfigPath(Path root, Path target, boolean allowCreate) {
        if (root == null || target == null) {
            return false;
        }
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            return false;
        }
        // A root path with no file name element cannot be a .dc file.
        if (normalizedTarget.getFileName() == null) {
            return false;
        }
        String fileName = normalizedTarget.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fileName.endsWith(".dc")) {
            return false;
        }
        Path relative = normalizedRoot.relativize(normalizedTarget);
        // A single-element relative path is a file directly in the root.
        if (relative.getNameCount() == 1) {
            return "notice.dc".equalsIgnoreCase(fileName);
        }
        String first = relative.getName(0).toString().toLowerCase(Locale.ROOT);
        // The first folder is compared in lower case, so "Info/x.dc" also passes.
        if (!List.of("info", "remote", "required", "preset", "update").contains(first)) {
            return false;
        }
        // Creation is allowed once the location rules pass; only reads require the file to exist.
        if (allowCreate) {
            return true;
        }
        return Files.exists(normalizedTarget);
    }

    /**
     * Resolves a caller path against the game directory and refuses anything that normalizes
     * outside it. A blank path means the game directory itself.
     */
    private static Path resolveGameRelativePath(String rawPath) {
        Path root = DlcPaths.gameDir();
        if (root == null) {
            return null;
        }
        // Backslashes become forward slashes, so Windows-style paths from clients resolve the same
        // way on every platform.
        String value = rawPath == null ? "" : rawPath.replace('\\', '/');
        // An absolute raw path replaces the root in resolve, and then has to pass the startsWith
        // check as given.
        Path resolved = value.isBlank() ? root : root.resolve(value);
        resolved = resolved.normalize();
        // Path.startsWith compares whole name elements, so "../game2/x" under a game folder named
        // "game" is refused after normalizing.
        if (!resolved.startsWith(root.normalize())) {
            return null;
        }
        return resolved;
    }

    /**
     * Same rule as resolveWritableGamePath; the two names only mark which side of an operation a
     * path is on.
     */
    private static Path resolveReadableGamePath(String rawPath) {
        return resolveGameRelativePath(rawPath);
    }

    private static Path resolveWritableGamePath(String rawPath) {
        return resolveGameRelativePath(rawPath);
    }

    /**
     * Turns a path into the forward-slash form relative to the game directory that replies use. It
     * falls back to the plain path string when there is no game directory or the relativize fails.
     */
    private static String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir();
        if (gameDir == null) {
            return path.toString();
        }
        try {
            // If gameDir is relative while the other path is absolute, relativize throws
            // IllegalArgumentException, which the catch below turns into the plain string.
            return normalizeRelativePath(gameDir.normalize().relativize(path.toAbsolutePath().normalize()));
        } catch (Exception ignored) {
            return path.toString();
        }
    }

    /**
     * Deletes a file, or a folder with all its contents. Returns false when nothing existed and
     * true once the walk finishes.
     */
    private static boolean deleteRecursiveIfExists(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return false;
        }
        // Plain files, and anything else that is not a folder, are removed in one call.
        if (!Files.isDirectory(path)) {
            return Files.deleteIfExists(path);
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse order puts deeper paths first, so each folder is already empty when its own
            // turn comes.
            stream.sorted(Comparator.reverseOrder()).forEach(target -> {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException e) {
            // The IOException wrapped inside the lambda is unwrapped so callers see the original
            // I/O failure.
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw e;
        }
        return true;
    }

    /**
     * Fetches notice text over HTTP with short timeouts: 3 seconds to connect and 5 to read.
     * Returns null for a blank URL, a non-2xx status, any exception or a blank body.
     */
    private static String fetchNoticeContent(String rawUrl) {
        String url = blank(rawUrl);
        if (url.isBlank()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            // Short timeouts keep a slow host from holding a request thread for long.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "DLC-Manager-NoticeApi/1.0");
            int code = connection.getResponseCode();
            // Anything outside 200-299, including 204 and 3xx redirects that were not followed,
            // counts as no content.
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                String text = new String(bytes, StandardCharsets.UTF_8);
                // A UTF-8 byte order mark decodes to U+FEFF; it is stripped so the text starts
                // with real content.
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                // Blank text is folded into null so callers need only one "no content" check.
                return text.isBlank() ? null : text;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads a flag ignoring key case; missing, null and unparseable values are all false.
     */
    private static boolean getBoolean(JsonObject obj, String key) {
        if (obj == null) {
            return false;
        }
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || element.isJsonNull()) {
            return false;
        }
        try {
            // A string value goes through Boolean.parseBoolean in Gson, so "TRUE" is true and
            // "yes" is false.
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String normalizeRelativePath(Path relative) {
        return relative == null ? "" : relative.toString().replace('\\', '/');
    }

    /**
     * Reads an optional int from a number or numeric string. Example: 2 or "2" give 2, while "",
     * "abc" and missing give null.
     */
    private static Integer getOptionalInt(JsonObject obj, String key) {
        if (obj == null) {
            return null;
        }
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Gson's getAsInt truncates a fractional number, so 1.9 becomes 1.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsInt();
        }
        // String form for non-number primitives, so a numeric string can still be parsed below.
        String value = blank(element.getAsString());
        if (value.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Collects the non-blank primitive values of an array key, ignoring key case. Numbers and
     * booleans become their string form. Nested objects and arrays are skipped, and a missing key
     * gives an empty list, never null.
     */
    private static List<String> readStringArray(JsonObject obj, String key) {
        JsonArray array = obj == null ? null : JsonCaseUtil.getArrayIgnoreCase(obj, key);
        List<String> values = new ArrayList<>();
        if (array == null) {
            return values;
        }
        for (JsonElement element : array) {
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            String value = blank(element.getAsString());
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Lower-cases both strings with Locale.ROOT so matching does not depend on the JVM's locale.
     */
    private static boolean containsIgnoreCase(String haystack, String needle) {
        return haystack != null && needle != null && haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Builds one validate issue. severity is "error" or "warning", and only "error" makes the
     * content invalid.
     */
    private static JsonObject issue(String severity, String source, String field, String message) {
        JsonObject issue = new JsonObject();
        issue.addProperty("severity", severity);
        issue.addProperty("source", source);
        issue.addProperty("field", field);
        issue.addProperty("message", message);
        return issue;
    }

    /**
     * The issue's field is the key itself, without its section prefix.
     */
    private static void requireString(JsonArray issues, JsonObject section, String key, String message) {
        if (!hasNonBlankString(section, key)) {
            issues.add(issue("error", "schema", key, message));
        }
    }

    /**
     * Missing, null and blank values all count as absent.
     */
    private static boolean hasNonBlankString(JsonObject obj, String key) {
        return !blank(getString(obj, key)).isBlank();
    }

    private static JsonObject getSection(JsonObject root, String key) {
        return root == null ? null : JsonCaseUtil.getObjectIgnoreCase(root, key);
    }

    /**
     * Case-insensitive lookup that never returns null, so callers can test isBlank directly.
     */
    private static String getString(JsonObject obj, String key) {
        return obj == null ? "" : blank(JsonCaseUtil.getStringIgnoreCase(obj, key));
    }

    /**
     * Parses the whole body as a JSON object. A blank body gives an empty object, never null.
     * Malformed JSON or a non-object value throws from Gson, and ApiHandler turns that into a 500.
     */
    private static JsonObject readJsonBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isBlank()) {
            return new JsonObject();
        }
        // A body holding only JSON null parses to null and is replaced by an empty object.
        JsonObject parsed = GSON.fromJson(body, JsonObject.class);
        return parsed == null ? new JsonObject() : parsed;
    }

    /**
     * Wraps data in the success envelope with status 200; null data becomes {}.
     */
    private static void sendOk(HttpExchange exchange, JsonObject data) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("ok", true);
        root.add("data", data == null ? new JsonObject() : data);
        sendJson(exchange, 200, root);
    }

    /**
     * Builds the failure envelope with a machine-readable code and a message.
     */
    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("ok", false);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        root.add("error", error);
        sendJson(exchange, status, root);
    }

    /**
     * Sends the serialized body as UTF-8 with its exact byte length. A null body, used only for
     * the OPTIONS reply, sends no bytes.
     */
    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        // Content-Type is set only when there is a JSON body.
        if (body != null) {
            headers.set("Content-Type", "application/json; charset=utf-8");
        }
        // Headers must go out before the body is written; the stream is closed by exchange.close()
        // in ApiHandler.
        exchange.sendResponseHeaders(status, bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /**
     * Any origin may call GET and POST and send the Authorization and Content-Type headers.
     */
    private static void addCors(Headers headers) {
        headers.set("Access-Control-Allow-Origin", "*");
        headers.set("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        headers.set("Access-Control-Allow-Headers", "Authorization,Content-Type");
    }

    /**
     * Accepts only "Authorization: Bearer <token>" where the token exactly equals the configured
     * one. Example: "bearer abc " gives "abc" after the prefix and trim, and matches a token of
     * "abc".
     */
    private static boolean isAuthorized(HttpExchange exchange) {
        String expected = DlcPathConfig.getApiToken();
        // With no configured token every request is refused, not let through.
        if (expected == null || expected.isBlank()) {
            return false;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || authorization.isBlank()) {
            return false;
        }
        // The 7-character "Bearer " prefix is matched ignoring case.
        if (!authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return false;
        }
        // Surrounding spaces are trimmed from the sent token only; the configured one is compared
        // as stored.
        String provided = authorization.substring(7).trim();
        return Objects.equals(expected, provided);
    }

    /**
     * Strips trailing slashes: "/api/ping///" gives "/api/ping", and a bare "/" stays "/". A
     * missing or blank path also gives "/".
     */
    private static String normalizePath(URI uri) {
        if (uri == null || uri.getPath() == null || uri.getPath().isBlank()) {
            return "/";
        }
        String path = uri.getPath();
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns the decoded value of the first query parameter whose raw name equals key, or "" when
     * none matches. Example: "path=a%2Fb.txt" gives "a/b.txt".
     */
    private static String getQueryParam(URI uri, String key) {
        if (uri == null || uri.getRawQuery() == null || uri.getRawQuery().isBlank() || key == null || key.isBlank()) {
            return "";
        }
        // Names are compared before decoding, so an encoded name like "p%61th" does not match
        // "path".
        String[] parts = uri.getRawQuery().split("&");
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            int index = part.indexOf('=');
            String rawKey = index >= 0 ? part.substring(0, index) : part;
            // Case-sensitive match; a parameter with no '=' matches with an empty value.
            if (!key.equals(rawKey)) {
                continue;
            }
            String rawValue = index >= 0 ? part.substring(index + 1) : "";
            try {
                // URLDecoder also turns '+' into a space. An escape sequence it cannot read makes
                // it throw, and the raw value is returned instead.
                return URLDecoder.decode(rawValue, StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                return rawValue;
            }
        }
        return "";
    }

    /**
     * Turns each element into its toString form, with null elements as "" so positions are kept; a
     * null list gives [].
     */
    private static JsonArray toStringArray(List<?> values) {
        JsonArray array = new JsonArray();
        if (values == null) {
            return array;
        }
        for (Object value : values) {
            array.add(value == null ? "" : value.toString());
        }
        return array;
    }

    /**
     * Copies a string map into a JSON object. Entries with null keys are dropped, and null values
     * become "".
     */
    private static JsonObject toJsonObject(Map<String, String> values) {
        JsonObject object = new JsonObject();
        if (values == null) {
            return object;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            object.addProperty(entry.getKey(), blank(entry.getValue()));
        }
        return object;
    }

    /**
     * Maps null to "" so later isBlank and toLowerCase calls never meet null.
     */
    private static String blank(String value) {
        return value == null ? "" : value;
    }

    /**
     * A DLC path resolved against one root: the root's index, the path relative to that root, and
     * the absolute path.
     */
    private record ResolvedDcPath(int rootIndex, Path relative, Path absolutePath) {
        private String relativePath() {
            return DlcApiService.normalizeRelativePath(relative);
        }
    }
}
