// Stand-in for the forecast service that WeatherAPI calls, which cannot be had here. It answers
// GET /forecast/{key}/{lat},{lng}?lang=.. with a forecast computed from the coordinates and the
// clock, in the service's units: °F, mph, inches, Unix seconds.
// Run: java stubs/forecast/ForecastServer.java PORT
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Splitting a path such as /forecast/k/41.15,-8.61 on "/" gives "", "forecast", "k" and
 * "41.15,-8.61", so answer parses the fourth piece as latitude and longitude. Any RuntimeException
 * there, such as a missing piece or a bad number, becomes a 400 with a fixed error body. Otherwise
 * forecast builds the JSON by hand from a Place, whose methods depend only on the coordinates and
 * the time, so the same request in the same second gives the same body. It gives 48 hourly entries
 * from the top of the current hour and 8 daily entries from local midnight, each day's max and min
 * taken from its 24 hourly temperatures.
 */
public class ForecastServer {

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0])).getAddress().getPort();
        System.out.println("Forecast stand-in on http://localhost:" + port + "/");
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/forecast/", ForecastServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        String body;
        try {
            String[] latLng = path[3].split(",");
            body = forecast(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]),
                    System.currentTimeMillis() / 1000);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"The given location is invalid.\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String forecast(double lat, double lng, long now) {
        Place place = new Place(lat, lng);
        StringBuilder json = new StringBuilder();
        json.append(String.format(Locale.ROOT, "{\"latitude\":%s,\"longitude\":%s,\"currently\":{", lat, lng));
        String icon = place.icon(now);
        json.append(String.format(Locale.ROOT, "\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\","
                        + "\"temperature\":%.2f,\"apparentTemperature\":%.2f,\"precipProbability\":%.2f,"
                        + "\"precipIntensity\":%.3f,\"windSpeed\":%.2f,\"uvIndex\":%d}",
                now, summary(icon), icon, place.temperature(now), place.apparentTemperature(now),
                place.precipProbability(now), place.precipIntensity(now), place.windSpeed(now), place.uvIndex(now)));

        json.append(",\"hourly\":{\"data\":[");
        long hour = now - now % 3600;
        for (int i = 0; i < 48; i++) {
            long t = hour + i * 3600L;
            json.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"time\":%d,\"icon\":\"%s\",\"temperature\":%.2f,\"precipProbability\":%.2f}",
                    t, place.icon(t), place.temperature(t), place.precipProbability(t)));
        }

        json.append("]},\"daily\":{\"data\":[");
        // Days start at local midnight, taking the time zone from the longitude; today is first.
        long midnight = now - Math.floorMod(now + place.offset, 86400L);
        for (int d = 0; d < 8; d++) {
            long day = midnight + d * 86400L;
            double max = -1000, min = 1000;
            for (int h = 0; h < 24; h++) {
                double temperature = place.temperature(day + h * 3600L);
                max = Math.max(max, temperature);
                min = Math.min(min, temperature);
            }
            String dayIcon = place.icon(day + 12 * 3600L);
            json.append(d == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"time\":%d,\"summary\":\"%s through the day.\",\"icon\":\"%s\","
                            + "\"temperatureMax\":%.2f,\"temperatureMin\":%.2f}",
                    day, summary(dayIcon), dayIcon, max, min));
        }
        return json.append("]}}").toString();
    }

    private static String summary(String icon) {
        switch (icon) {
            case "clear-day": case "clear-night": return "Clear";
            case "partly-cloudy-day": case "partly-cloudy-night": return "Partly Cloudy";
            case "cloudy": return "Overcast";
            case "wind": return "Windy";
            case "fog": return "Foggy";
            case "rain": return "Rain";
            case "snow": return "Snow";
            default: return "Sleet";
        }
    }

    /** The weather at one place as smooth functions of the time. */
    private static class Place {
        final double lat, lng;
        final long offset;

        Place(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
            this.offset = Math.round(lng / 15) * 3600;
        }

        double localHour(long t) {
            return Math.floorMod(t + offset, 86400L) / 3600.0;
        }

        boolean day(long t) {
            return localHour(t) >= 6 && localHour(t) < 18;
        }

        double temperature(long t) {
            double dayOfYear = (t / 86400.0) % 365.25;
            double season = Math.cos(2 * Math.PI * (dayOfYear - 196) / 365.25) * Math.signum(lat) * Math.abs(lat) / 3;
            double daily = 9 * Math.sin(2 * Math.PI * (localHour(t) - 9) / 24);
            return 85 - 0.9 * Math.abs(lat) + season + daily + 3 * Math.sin(lat + lng + t / 86400.0);
        }

        double windSpeed(long t) {
            return 12 + 10 * Math.cos(lat * 0.5 - lng * 0.2 + t / 39600.0);
        }

        double apparentTemperature(long t) {
            return temperature(t) - 0.3 * windSpeed(t);
        }

        double precipProbability(long t) {
            double w = 0.5 + 0.5 * Math.sin(lat * 0.7 + lng * 0.3 + t / 61200.0);
            return Math.round(w * w * 100) / 100.0;
        }

        double precipIntensity(long t) {
            return Math.max(0, precipProbability(t) - 0.6) * 0.5;
        }

        int uvIndex(long t) {
            return day(t) ? (int) Math.round(11 * Math.cos(Math.toRadians(lat)) * Math.sin(Math.PI * (localHour(t) - 6) / 12)) : 0;
        }

        String icon(long t) {
            double p = precipProbability(t);
            double temp = temperature(t);
            if (p > 0.6) return temp < 30 ? "snow" : temp < 36 ? "sleet" : "rain";
            if (p > 0.45) return "cloudy";
            if (windSpeed(t) > 20) return "wind";
            if (p > 0.3) return temp < 55 ? "fog" : day(t) ? "partly-cloudy-day" : "partly-cloudy-night";
            if (p > 0.15) return day(t) ? "partly-cloudy-day" : "partly-cloudy-night";
            return day(t) ? "clear-day" : "clear-night";
        }
    }
}
