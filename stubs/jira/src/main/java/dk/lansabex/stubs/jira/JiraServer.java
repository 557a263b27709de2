/*
 * Stand-in for the Jira REST API, version 2, as the facade's feedback and support services call it
 * (base URL = the setting jiraUrl). It keeps in memory the issues and comments it is given, for the
 * projects, issue types, components and accounts of its data file (the classpath resource
 * jira-data.json unless another file is named), and answers from them:
 *   POST /rest/api/2/issue                      {"fields":{project, issuetype, summary, ...}} -> 201 {id, key, self}
 *   GET  /rest/api/2/issue/{idOrKey}            -> the issue
 *   PUT  /rest/api/2/issue/{idOrKey}            {"fields":{...}} -> 204, the fields merged into the issue
 *   GET  /rest/api/2/issue/{idOrKey}/comment    -> {comments: [{id, author, body, created, updated}]}
 *   POST /rest/api/2/issue/{idOrKey}/comment    {"body": text} -> 201 the comment, written by the caller
 *   GET  /rest/api/2/project/{idOrKey}          -> the project with its issue types and components
 *   GET  /rest/api/2/search?jql=...             -> {issues: [...]} for clauses "field ~ \"text\"" (the
 *                                                 field's words include all words of text) or
 *                                                 "field = \"text\"", joined by AND; cf[N] names customfield_N
 * Every call needs Basic authentication with an account's name and API key. A created issue must name
 * a known project (by id or key), one of its issue types, a summary of at most 255 characters and only
 * its components; issuetype, project and components are answered as their full objects. Times are
 * written as Jira writes them, here in UTC: yyyy-MM-dd'T'HH:mm:ss.SSS+0000. Errors answer as Jira's
 * {"errorMessages": [...], "errors": {field: message}}.
 */
package dk.lansabex.stubs.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an in-memory imitation of the Jira REST API v2 on the JDK's HTTP server, bound to the
 * loopback address. Each request is authenticated against the data file's accounts in handle, then
 * dispatched by path and method in route while holding this object's lock, so the maps of issues
 * and comments and the id counters change for only one request at a time. Issue ids are counted
 * across all projects, and key numbers are counted per project. start must run before getPort or
 * stop, because both use the server it creates.
 */
public class JiraServer {

    public static final String BASE_PATH = "/rest/api/2";
    public static final int MAX_SUMMARY_LENGTH = 255;

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter JIRA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:cf\\[(\\d+)\\]|([A-Za-z_][\\w]*))\\s*(~|=)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(AND\\s|$)", Pattern.CASE_INSENSITIVE);

    private final JsonNode data;
    private final Map<String, ObjectNode> issues = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> comments = new LinkedHashMap<>();
    private int nextIssueId = 10000;
    private int nextCommentId = 10000;
    private final Map<String, Integer> issueCounters = new LinkedHashMap<>();
    private HttpServer server;

    public JiraServer(JsonNode data) {
        this.data = data;
    }

    /** Reads the data file: a file path, or null for the classpath resource jira-data.json. */
    public static JiraServer fromDataFile(Path file) throws IOException {
        try (InputStream in = file != null ? Files.newInputStream(file) : JiraServer.class.getResourceAsStream("/jira-data.json")) {
            return new JiraServer(MAPPER.readTree(in));
        }
    }

    /** Serves at http://localhost:port/rest/api/2 (port 0 picks a free one). */
    public JiraServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Any matching account may read and change every project and issue, because no
            // permission checks are made, whereas Jira checks project permissions for each call.
            JsonNode account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                send(exchange, 401, error("You are not authenticated. Authentication required to perform this operation.", null));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(BASE_PATH.length()).replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            synchronized (this) {
                route(exchange, method, path, account);
            }
        } catch (IOException | IllegalArgumentException e) {
            send(exchange, 400, error("Could not read the request: " + e.getMessage(), null));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String[] path, JsonNode account) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE_PATH;
        if (path[0].equals("issue") && path.length == 1 && method.equals("POST")) {
            createIssue(exchange, base, body(exchange));
        } else if (path[0].equals("issue") && path.length >= 2) {
            ObjectNode issue = findIssue(path[1]);
            if (issue == null) {
                send(exchange, 404, error("Issue does not exist or you do not have permission to see it.", null));
            } else if (path.length == 2 && method.equals("GET")) {
                // The fields and expand query parameters, which Jira uses to shape the answer, are
                // ignored, so the stored issue is always returned whole.
                send(exchange, 200, render(issue, base));
            } else if (path.length == 2 && method.equals("PUT")) {
                updateIssue(exchange, issue, body(exchange));
            } else if (path.length == 3 && path[2].equals("comment") && method.equals("GET")) {
                List<ObjectNode> list = comments.get(issue.get("id").asText());
                // Every comment comes back at once with startAt 0 and maxResults equal to the
                // total, and startAt and maxResults in the query are ignored, whereas Jira honours
                // them.
                ObjectNode answer = MAPPER.createObjectNode().put("startAt", 0).put("maxResults", list.size()).put("total", list.size());
                list.forEach(answer.putArray("comments")::add);
                send(exchange, 200, answer);
            } else if (path.length == 3 && path[2].equals("comment") && method.equals("POST")) {
                addComment(exchange, issue, account, body(exchange), base);
            } else {
                send(exchange, 404, error("No such resource", null));
            }
        } else if (path[0].equals("project") && path.length == 2 && method.equals("GET")) {
            JsonNode project = findProject(path[1]);
            if (project == null) {
                send(exchange, 404, error("No project could be found with id or key '" + path[1] + "'.", null));
            } else {
                send(exchange, 200, project);
            }
        } else if (path[0].equals("search") && path.length == 1 && method.equals("GET")) {
            search(exchange, base, query(exchange).getOrDefault("jql", ""));
        } else {
            send(exchange, 404, error("No such resource", null));
        }
    }

    private void createIssue(HttpExchange exchange, String base, JsonNode body) throws IOException {
        JsonNode given = body.path("fields");
        Map<String, String> errors = new LinkedHashMap<>();
        JsonNode project = findProject(given.path("project").path("id").asText(given.path("project").path("key").asText(null)));
        if (project == null) {
            errors.put("project", "valid project is required");
        }
        // Fields other than project, issuetype, components and summary are stored as given without
        // any check, whereas Jira rejects fields it does not know or that are not on the create
        // screen. The stored issue also lacks fields Jira adds by itself, such as status and
        // reporter.
        ObjectNode fields = given.isObject() ? ((ObjectNode) given).deepCopy() : MAPPER.createObjectNode();
        if (project != null) {
            fields.set("project", MAPPER.createObjectNode().put("id", project.get("id").asText())
                    .put("key", project.get("key").asText()).put("name", project.get("name").asText()));
            resolveFields(project, fields, errors);
            if (!fields.hasNonNull("issuetype")) {
                errors.put("issuetype", "issue type is required");
            }
        }
        String summary = fields.path("summary").asText("");
        if (summary.isBlank()) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        if (!errors.isEmpty()) {
            send(exchange, 400, error(null, errors));
            return;
        }
        String id = String.valueOf(nextIssueId++);
        String projectKey = project.get("key").asText();
        int number = issueCounters.merge(projectKey, 1, Integer::sum);
        String now = JIRA_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        fields.put("created", now).put("updated", now);
        ObjectNode issue = MAPPER.createObjectNode().put("id", id).put("key", projectKey + "-" + number);
        issue.set("fields", fields);
        issues.put(id, issue);
        comments.put(id, new ArrayList<>());
        send(exchange, 201, MAPPER.createObjectNode().put("id", id).put("key", issue.get("key").asText()).put("self", base + "/issue/" + id));
    }

    private void updateIssue(HttpExchange exchange, ObjectNode issue, JsonNode body) throws IOException {
        ObjectNode fields = (ObjectNode) issue.get("fields");
        // Only the fields object of the body is read, so Jira's update operations (set, add,
        // remove) are ignored here.
        ObjectNode given = body.path("fields").isObject() ? ((ObjectNode) body.get("fields")).deepCopy() : MAPPER.createObjectNode();
        given.remove("project");
        Map<String, String> errors = new LinkedHashMap<>();
        resolveFields(findProject(fields.path("project").path("id").asText()), given, errors);
        if (given.has("summary") && given.path("summary").asText("").isBlank()) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        if (!errors.isEmpty()) {
            send(exchange, 400, error(null, errors));
            return;
        }
        fields.setAll(given);
        fields.put("updated", JIRA_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        send(exchange, 204, null);
    }

    /** Replaces issuetype and components by the project's full objects and checks the summary. */
    private void resolveFields(JsonNode project, ObjectNode fields, Map<String, String> errors) {
        if (fields.hasNonNull("issuetype")) {
            JsonNode type = byId(project.path("issueTypes"), fields.get("issuetype").path("id").asText());
            if (type == null) {
                errors.put("issuetype", "The issue type selected is invalid.");
            } else {
                fields.set("issuetype", type);
            }
        }
        if (fields.hasNonNull("components")) {
            ArrayNode components = MAPPER.createArrayNode();
            for (JsonNode given : fields.get("components")) {
                JsonNode component = byId(project.path("components"), given.path("id").asText());
                if (component == null) {
                    errors.put("components", "Component with id '" + given.path("id").asText() + "' does not exist.");
                } else {
                    components.add(component);
                }
            }
            fields.set("components", components);
        }
        if (fields.path("summary").asText("").length() > MAX_SUMMARY_LENGTH) {
            errors.put("summary", "Summary must be less than " + MAX_SUMMARY_LENGTH + " characters.");
        }
    }

    private void addComment(HttpExchange exchange, ObjectNode issue, JsonNode account, JsonNode body, String base) throws IOException {
        if (body.path("body").asText("").isBlank()) {
            send(exchange, 400, error(null, Map.of("comment", "Comment body can not be empty!")));
            return;
        }
        String id = String.valueOf(nextCommentId++);
        String now = JIRA_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        ObjectNode author = MAPPER.createObjectNode().put("name", account.get("name").asText())
                .put("displayName", account.get("displayName").asText());
        ObjectNode comment = MAPPER.createObjectNode().put("self", base + "/issue/" + issue.get("id").asText() + "/comment/" + id)
                .put("id", id).put("body", body.get("body").asText()).put("created", now).put("updated", now);
        comment.set("author", author);
        comment.set("updateAuthor", author);
        comments.get(issue.get("id").asText()).add(comment);
        send(exchange, 201, comment);
    }

    private void search(HttpExchange exchange, String base, String jql) throws IOException {
        Predicate<ObjectNode> matches = issue -> true;
        Matcher clause = CLAUSE.matcher(jql);
        int at = 0;
        while (at < jql.length() && clause.find(at) && clause.start() == at) {
            String field = clause.group(1) != null ? "customfield_" + clause.group(1) : clause.group(2);
            String value = clause.group(4).replaceAll("\\\\(.)", "$1");
            boolean contains = clause.group(3).equals("~");
            matches = matches.and(issue -> {
                JsonNode node = issue.get("fields").path(field);
                String text = node.isValueNode() ? node.asText() : node.path("name").asText(node.path("key").asText(""));
                return contains ? words(text).containsAll(words(value)) : text.equals(value);
            });
            at = clause.end();
        }
        if (at < jql.length() || jql.isBlank()) {
            send(exchange, 400, error("Error in the JQL Query: cannot read '" + jql.substring(Math.min(at, jql.length())) + "'.", null));
            return;
        }
        ArrayNode found = MAPPER.createArrayNode();
        issues.values().stream().filter(matches).forEach(issue -> found.add(render(issue, base)));
        // All matches come back in one page, because startAt and maxResults in the query are
        // ignored, whereas Jira honours them and by default returns at most 50 issues.
        ObjectNode answer = MAPPER.createObjectNode().put("startAt", 0).put("maxResults", found.size()).put("total", found.size());
        answer.set("issues", found);
        send(exchange, 200, answer);
    }

    private static List<String> words(String text) {
        return Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
    }

    private ObjectNode render(ObjectNode issue, String base) {
        ObjectNode answer = issue.deepCopy();
        answer.put("self", base + "/issue/" + issue.get("id").asText());
        return answer;
    }

    private ObjectNode findIssue(String idOrKey) {
        return issues.values().stream()
                .filter(i -> i.get("id").asText().equals(idOrKey) || i.get("key").asText().equalsIgnoreCase(idOrKey))
                .findFirst().orElse(null);
    }

    private JsonNode findProject(String idOrKey) {
        for (JsonNode project : data.path("projects")) {
            if (project.path("id").asText().equals(idOrKey) || project.path("key").asText().equalsIgnoreCase(String.valueOf(idOrKey))) {
                return project;
            }
        }
        return null;
    }

    private static JsonNode byId(JsonNode list, String id) {
        for (JsonNode entry : list) {
            if (entry.path("id").asText().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private JsonNode authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        for (JsonNode account : data.path("accounts")) {
            if (credentials.length == 2 && account.path("name").asText().equals(credentials[0])
                    && account.path("apiKey").asText().equals(credentials[1])) {
                return account;
            }
        }
        return null;
    }

    private static JsonNode body(HttpExchange exchange) throws IOException {
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        return body != null ? body : MAPPER.createObjectNode();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static ObjectNode error(String message, Map<String, String> errors) {
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode messages = answer.putArray("errorMessages");
        if (message != null) {
            messages.add(message);
        }
        ObjectNode fields = answer.putObject("errors");
        if (errors != null) {
            errors.forEach(fields::put);
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
