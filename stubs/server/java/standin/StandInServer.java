/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on the loopback
 * address that serves the paths the app calls. Every reply is computed from the request and from
 * what the server stores (customers, codes, sessions, health reports, devices), starting from the
 * seed data in stubs/server/seed.json. Replies use the app's envelope: code, message,
 * description, success, data.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class StandInServer {
    private static final String OK = "000000";
    private static final String SUCCESS = "success";
    private static final String[] COUNTED_STATES = {"infection", "cure", "death", "suspect", "observed", "fit"};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Seed seed;
    private final List<Customer> customers = new ArrayList<>();
    private final Map<String, String> loginCodes = new HashMap<>();
    private final Map<String, String> registerCodes = new HashMap<>();
    private final Map<String, Customer> sessions = new HashMap<>();
    private final List<String[]> contacts;
    private long lastUpdateTime = System.currentTimeMillis();
    private HttpServer server;

    public StandInServer(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, Seed.class);
        }
        for (Disease disease : seed.diseases) {
            for (Item item : disease.items) {
                for (JsonObject info : item.infoList) {
                    info.addProperty("title", item.title);
                    info.addProperty("diseaseId", disease.id);
                }
            }
        }
        for (Customer customer : seed.customers) {
            addCustomer(customer);
        }
        contacts = seed.contacts;
    }

    /** Starts serving on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Customer session = sessions.get(exchange.getRequestHeaders().getFirst("TOKEN"));
        JsonObject reply;
        try {
            reply = route(path, query, body, session);
        } catch (RuntimeException e) {
            reply = fail("bad_request", "请求有误：" + e.getMessage());
        }
        byte[] bytes = (reply == null ? "{\"code\":\"404\"}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String path, Map<String, String> query, String body, Customer session) {
        if (path.startsWith("/vp-manager/bff/customer/find-by-user-uuid/")) {
            Customer customer = byUserUuid(path.substring(path.lastIndexOf('/') + 1));
            return ok(customer == null ? null : customer.detail());
        }
        switch (path) {
            case "/bench-token/bff/tenant/user/d-password":
                return loginCode(query.get("mobile"));
            case "/bench-token/bff/tenant/mobile":
                return login(query.get("mobile"), query.get("password"));
            case "/bench-token/destory":
                return logout(session);
            case "/vp-manager/bff/customer/send-verification-code":
                return registerCode(query.get("mobile"));
            case "/vp-manager/bff/customer/register":
                return register(gson.fromJson(body, JsonObject.class));
            case "/vp-manager/bff/customer/real-name-verify":
                return verify(session, gson.fromJson(body, JsonObject.class));
            case "/vp-manager/bff/disease/query-by-page":
                return diseases(query.get("state"));
            case "/vp-manager/bff/disease-information-site/fetch":
                return newsSite(disease(query.get("diseaseId")));
            case "/vp-manager/bff/disease-health-info/list":
                Disease disease = disease(query.get("diseaseId"));
                return disease == null ? fail("not_found", "未找到该病毒") : ok(gson.toJsonTree(disease.items));
            case "/vp-manager/bff/app-version-info/last-version":
                return lastVersion(query.get("os"));
            case "/vp-manager/bff/customer-health-report/create":
                return createReport(session, gson.fromJson(body, JsonObject.class));
            case "/vp-manager/bff/customer/health-state":
                return healthState(session, disease(query.get("diseaseId")));
            case "/vp-manager/bff/statistics/china-statistics/total":
                return countryTotal();
            case "/vp-manager/bff/statistics/self-statistics/touch/total":
                return touchTotal(byUserUuid(query.get("userUUID")), disease(query.get("diseaseId")));
            case "/vp-manager/bff/customer-device/sync":
                return syncDevice(gson.fromJson(body, JsonObject.class));
            default:
                return null;
        }
    }

    private JsonObject loginCode(String mobile) {
        if (byMobile(mobile) == null) {
            return fail("not_found_user", "未找到该用户");
        }
        String code = newCode();
        loginCodes.put(mobile, code);
        return reply(SUCCESS, true, "", gson.toJsonTree(code));
    }

    private JsonObject login(String mobile, String password) {
        Customer customer = byMobile(mobile);
        if (customer == null) {
            return fail("not_found_user", "未找到该用户");
        }
        if (password == null || !password.equals(loginCodes.get(mobile))) {
            return fail("incorrected_password", "验证码错误");
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", newSession(customer));
        data.addProperty("userUUID", customer.benchUserUuid);
        return reply(SUCCESS, true, "", data);
    }

    private JsonObject logout(Customer session) {
        if (session == null) {
            return fail("token_invalid", "登录已失效");
        }
        sessions.values().remove(session);
        return reply(SUCCESS, true, "", null);
    }

    private JsonObject registerCode(String mobile) {
        if (mobile == null || !mobile.matches("1[3-9]\\d{9}")) {
            return fail("400001", "手机号格式错误");
        }
        if (byMobile(mobile) != null) {
            return fail("400002", "当前手机号已使用");
        }
        String code = newCode();
        registerCodes.put(mobile, code);
        return ok(gson.toJsonTree(code));
    }

    private JsonObject register(JsonObject request) {
        String mobile = text(request, "mobile");
        if (byMobile(mobile) != null) {
            return fail("400002", "当前手机号已使用");
        }
        String code = registerCodes.get(mobile);
        if (code == null || !code.equals(text(request, "verificationCode"))) {
            return fail("400003", "验证码错误");
        }
        registerCodes.remove(mobile);
        Customer customer = new Customer();
        customer.mobile = mobile;
        addCustomer(customer);
        JsonObject data = new JsonObject();
        data.addProperty("token", newSession(customer));
        data.addProperty("benchUserUuid", customer.benchUserUuid);
        return ok(data);
    }

    private JsonObject verify(Customer customer, JsonObject request) {
        if (customer == null) {
            return fail("token_invalid", "登录已失效");
        }
        if (text(request, "name").isEmpty()) {
            return fail("400004", "姓名不能为空");
        }
        if (text(request, "provinceName").isEmpty() || text(request, "cityName").isEmpty()) {
            return fail("400005", "请选择所在地区");
        }
        customer.name = text(request, "name");
        customer.sex = text(request, "sex");
        customer.idType = text(request, "idType");
        customer.idCode = text(request, "idCode");
        customer.provinceId = number(request, "provinceId");
        customer.provinceName = text(request, "provinceName");
        customer.cityId = number(request, "cityId");
        customer.cityName = text(request, "cityName");
        customer.districtId = number(request, "districtId");
        customer.districtName = text(request, "districtName");
        customer.currentAddress = text(request, "currentAddress");
        return ok(customer.detail());
    }

    private JsonObject diseases(String state) {
        JsonArray rows = new JsonArray();
        for (Disease disease : seed.diseases) {
            if (state == null || state.equals(disease.state)) {
                JsonObject row = new JsonObject();
                row.addProperty("id", disease.id);
                row.addProperty("serialNo", disease.serialNo);
                row.addProperty("name", disease.name);
                row.addProperty("state", disease.state);
                row.addProperty("incubationPeriod", disease.incubationPeriod);
                rows.add(row);
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("total", rows.size());
        page.addProperty("currentPage", 1);
        page.addProperty("lastPage", 1);
        page.addProperty("pageSize", 10000);
        page.add("data", rows);
        return ok(page);
    }

    private JsonObject newsSite(Disease disease) {
        if (disease == null) {
            return fail("not_found", "未找到该病毒");
        }
        JsonObject site = new JsonObject();
        site.addProperty("id", disease.id);
        site.addProperty("diseaseId", disease.id);
        site.addProperty("name", disease.name + "资讯");
        site.addProperty("url", disease.newsUrl);
        site.addProperty("isDefault", "1");
        return ok(site);
    }

    private JsonObject lastVersion(String os) {
        JsonObject latest = null;
        for (JsonObject version : seed.versions) {
            if (text(version, "os").equals(os) && (latest == null || number(version, "versionCode") > number(latest, "versionCode"))) {
                latest = version;
            }
        }
        return latest == null ? fail("not_found", "暂无版本信息") : ok(latest);
    }

    private JsonObject createReport(Customer customer, JsonObject request) {
        if (customer == null) {
            return fail("token_invalid", "登录已失效");
        }
        Disease disease = disease(text(request, "diseaseId"));
        if (disease == null) {
            return fail("400006", "未找到该病毒");
        }
        JsonArray details = request.has("detailList") ? request.getAsJsonArray("detailList") : new JsonArray();
        if (details.size() == 0) {
            return fail("400007", "申报内容不能为空");
        }
        Report report = new Report();
        report.diseaseId = disease.id;
        report.time = System.currentTimeMillis();
        for (JsonElement detail : details) {
            report.warning |= "1".equals(text(detail.getAsJsonObject(), "isWarning"));
        }
        customer.reports.add(report);
        lastUpdateTime = report.time;
        return ok(null);
    }

    private JsonObject healthState(Customer customer, Disease disease) {
        if (customer == null) {
            return fail("token_invalid", "登录已失效");
        }
        if (disease == null) {
            return fail("400006", "未找到该病毒");
        }
        String state = customer.state(disease.id);
        boolean canUpdate = !"death".equals(state);
        Report last = customer.lastReport(disease.id);
        boolean declaredToday = last != null && LocalDate.ofInstant(java.time.Instant.ofEpochMilli(last.time), ZoneId.systemDefault()).equals(LocalDate.now());
        JsonObject data = new JsonObject();
        data.addProperty("state", state);
        data.addProperty("canUpdate", canUpdate);
        data.addProperty("needUpdate", canUpdate && !declaredToday);
        data.addProperty("message", disease.name + "：" + label(state) + (declaredToday ? "，今日已申报" : "，今日未申报"));
        return ok(data);
    }

    private JsonObject countryTotal() {
        JsonObject data = new JsonObject();
        for (String state : COUNTED_STATES) {
            data.addProperty(state, 0);
        }
        for (Customer customer : customers) {
            for (Disease disease : seed.diseases) {
                String state = customer.state(disease.id);
                if (data.has(state)) {
                    data.addProperty(state, data.get(state).getAsInt() + 1);
                }
            }
        }
        data.addProperty("lastUpdateTime", lastUpdateTime);
        return ok(data);
    }

    /** Direct contacts met the user; indirect ones met a direct contact but not the user. */
    private JsonObject touchTotal(Customer customer, Disease disease) {
        if (customer == null || disease == null) {
            return fail("not_found", customer == null ? "未找到该用户" : "未找到该病毒");
        }
        Set<Customer> direct = met(customer);
        Set<Customer> indirect = new LinkedHashSet<>();
        for (Customer contact : direct) {
            indirect.addAll(met(contact));
        }
        indirect.remove(customer);
        indirect.removeAll(direct);
        JsonObject data = new JsonObject();
        data.addProperty("allCount", direct.size() + indirect.size());
        data.addProperty("directInfectionCount", count(direct, disease, "infection"));
        data.addProperty("directSuspectedCount", count(direct, disease, "suspect"));
        data.addProperty("indirectInfectionCount", count(indirect, disease, "infection"));
        data.addProperty("indirectSuspectedCount", count(indirect, disease, "suspect"));
        return ok(data);
    }

    /** The device gets its Bluetooth name on the customer's first sync and keeps it. */
    private JsonObject syncDevice(JsonObject request) {
        Customer customer = byUserUuid(text(request, "userUUID"));
        if (customer == null) {
            JsonObject reply = fail("not_found", "未找到该用户");
            reply.addProperty("success", false);
            return reply;
        }
        long now = System.currentTimeMillis();
        if (customer.device == null) {
            customer.device = new JsonObject();
            customer.device.addProperty("btName", "VP-" + customer.serialNo);
            customer.device.addProperty("createTime", now);
        }
        customer.device.addProperty("deviceId", text(request, "deviceId"));
        customer.device.addProperty("os", text(request, "os"));
        customer.device.addProperty("customerUuid", customer.uuid);
        customer.device.addProperty("updateTime", now);
        return ok(customer.device);
    }

    private Set<Customer> met(Customer customer) {
        Set<Customer> met = new LinkedHashSet<>();
        for (String[] pair : contacts) {
            if (pair[0].equals(customer.mobile)) {
                met.add(byMobile(pair[1]));
            } else if (pair[1].equals(customer.mobile)) {
                met.add(byMobile(pair[0]));
            }
        }
        met.remove(null);
        return met;
    }

    private static int count(Set<Customer> group, Disease disease, String state) {
        int count = 0;
        for (Customer customer : group) {
            if (state.equals(customer.state(disease.id))) {
                count++;
            }
        }
        return count;
    }

    private static String label(String state) {
        switch (state) {
            case "fit": return "健康";
            case "suspect": return "疑似";
            case "observed": return "医学观察";
            case "infection": return "确诊";
            case "cure": return "治愈";
            case "death": return "死亡";
            default: return "待确认";
        }
    }

    private void addCustomer(Customer customer) {
        customers.add(customer);
        customer.id = customers.size();
        customer.serialNo = String.format("C%04d", customer.id);
        customer.uuid = UUID.randomUUID().toString();
        customer.benchUserUuid = UUID.randomUUID().toString();
        lastUpdateTime = System.currentTimeMillis();
    }

    private String newSession(Customer customer) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, customer);
        return token;
    }

    private String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    private Customer byMobile(String mobile) {
        for (Customer customer : customers) {
            if (customer.mobile.equals(mobile)) {
                return customer;
            }
        }
        return null;
    }

    private Customer byUserUuid(String uuid) {
        for (Customer customer : customers) {
            if (customer.benchUserUuid.equals(uuid)) {
                return customer;
            }
        }
        return null;
    }

    private Disease disease(String id) {
        for (Disease disease : seed.diseases) {
            if (String.valueOf(disease.id).equals(id)) {
                return disease;
            }
        }
        return null;
    }

    private JsonObject ok(Object data) {
        return reply(OK, true, "", data);
    }

    private JsonObject fail(String code, String description) {
        return reply(code, false, description, null);
    }

    private JsonObject reply(String code, boolean success, String description, Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", success ? "操作成功" : description);
        reply.addProperty("description", description);
        reply.addProperty("success", success);
        reply.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
        return reply;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static int number(JsonObject object, String name) {
        String value = text(object, name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static class Seed {
        List<Disease> diseases;
        List<JsonObject> versions;
        List<Customer> customers;
        List<String[]> contacts;
    }

    static class Disease {
        int id;
        String serialNo;
        String name;
        String state;
        int incubationPeriod;
        String newsUrl;
        List<Item> items;
    }

    /** A declaration group; each of its items carries the group's title, as the app compares them. */
    static class Item {
        int id;
        String title;
        String type;
        List<JsonObject> infoList;
    }

    static class Report {
        int diseaseId;
        long time;
        boolean warning;
    }

    static class Customer {
        int id;
        String serialNo;
        String uuid;
        String benchUserUuid;
        String mobile;
        String name = "";
        String sex = "";
        String idType;
        String idCode;
        int provinceId;
        String provinceName;
        int cityId;
        String cityName;
        int districtId;
        String districtName;
        String currentAddress;
        /** States set by the health authority, by disease id; they stand over the declarations. */
        Map<String, String> states = new HashMap<>();
        List<Report> reports = new ArrayList<>();
        JsonObject device;

        String state(int diseaseId) {
            String state = states == null ? null : states.get(String.valueOf(diseaseId));
            if (state != null) {
                return state;
            }
            Report last = lastReport(diseaseId);
            return last == null ? "uncertain_fit" : last.warning ? "suspect" : "fit";
        }

        Report lastReport(int diseaseId) {
            Report last = null;
            for (Report report : reports) {
                if (report.diseaseId == diseaseId) {
                    last = report;
                }
            }
            return last;
        }

        JsonObject detail() {
            JsonObject detail = new JsonObject();
            detail.addProperty("id", id);
            detail.addProperty("serialNo", serialNo);
            detail.addProperty("uuid", uuid);
            detail.addProperty("benchUserUuid", benchUserUuid);
            detail.addProperty("name", name);
            detail.addProperty("mobile", mobile);
            detail.addProperty("idType", idType);
            detail.addProperty("idCode", idCode);
            detail.addProperty("sex", sex);
            detail.addProperty("currentAddress", currentAddress);
            detail.addProperty("state", name.isEmpty() ? 0 : 1);
            detail.addProperty("provinceId", provinceId);
            detail.addProperty("provinceName", provinceName);
            detail.addProperty("cityId", cityId);
            detail.addProperty("cityName", cityName);
            detail.addProperty("districtId", districtId);
            detail.addProperty("districtName", districtName);
            return detail;
        }
    }
}
