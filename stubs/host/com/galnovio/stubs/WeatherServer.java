/*
 * Stand-in: the weather service the weather widget asks (AccuweatherClient), http://wu.apple.com/adcbin/apple/:
 * Apple_find_city.asp?location=<name> lists the cities whose names hold the name, and
 * Apple_Weather_Data.asp?zipcode=<code> gives the weather of the city known by that code, both in the service's
 * adc_Database XML. Computed from the cities in stubs/data/weather/*.txt (read at every request) and the lines a
 * run or test adds with addCity; the forecast days start today. A location that matches nothing gets a 200 answer
 * with no cities or no weather in it.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class WeatherServer {
    public static final String HOST = "wu.apple.com";
    private static final File DATA = new File("stubs/data/weather");
    private static final List<String> ADDED = new ArrayList<>();

    private WeatherServer() {}

    public static void start() throws IOException {
        StubServer.route(80, HOST, "/adcbin/apple/Apple_find_city.asp", WeatherServer::findCity);
        StubServer.route(80, HOST, "/adcbin/apple/Apple_Weather_Data.asp", WeatherServer::weather);
    }

    /** Adds a city in the data file's line format. */
    public static synchronized void addCity(String line) {
        ADDED.add(line);
    }

    /** One city of the data. */
    public static final class City {
        public String name, state, code, countryCode, now, humidity, text, windSpeed, windDirection;
        public double lat, lon;
        public int temperature, icon;
        public String[] days;
    }

    public static synchronized List<City> cities() throws IOException {
        List<String> lines = new ArrayList<>();
        File[] files = DATA.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        }
        lines.addAll(ADDED);
        List<City> cities = new ArrayList<>();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            City c = new City();
            c.name = f[0]; c.state = f[1]; c.code = f[2]; c.countryCode = f[3];
            c.lat = Double.parseDouble(f[4]); c.lon = Double.parseDouble(f[5]);
            c.temperature = Integer.parseInt(f[6]); c.humidity = f[7]; c.icon = Integer.parseInt(f[8]);
            c.text = f[9]; c.windSpeed = f[10]; c.windDirection = f[11];
            c.days = f[12].isEmpty() ? new String[0] : f[12].split(",");
            cities.add(c);
        }
        return cities;
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        if (query == null) return "";
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(name)) return p.substring(eq + 1).trim();
        }
        return "";
    }

    private static void findCity(HttpExchange ex) throws IOException {
        String keyword = param(ex, "location").toLowerCase(Locale.ROOT);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_Database>\n<CityList>\n");
        if (!keyword.isEmpty()) {
            for (City c : cities()) {
                if (c.name.toLowerCase(Locale.ROOT).contains(keyword)) {
                    xml.append("<location city=\"").append(esc(c.name)).append("\" state=\"").append(esc(c.state))
                            .append("\" postal=\"").append(esc(c.code)).append("\"/>\n");
                }
            }
        }
        xml.append("</CityList>\n</adc_Database>\n");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static void weather(HttpExchange ex) throws IOException {
        String code = param(ex, "zipcode");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_Database>\n");
        for (City c : cities()) {
            if (!c.code.equalsIgnoreCase(code)) continue;
            xml.append("<CurrentConditions>\n<Temperature>").append(c.temperature).append("</Temperature>")
                    .append("<Humidity>").append(esc(c.humidity)).append("</Humidity>")
                    .append("<WeatherText>").append(esc(c.text)).append("</WeatherText>")
                    .append(String.format("<WeatherIcon>%02d</WeatherIcon>", c.icon))
                    .append("<WindSpeed>").append(esc(c.windSpeed)).append("</WindSpeed>")
                    .append("<WindDirection>").append(esc(c.windDirection)).append("</WindDirection>\n</CurrentConditions>\n<Forecast>\n");
            Calendar day = Calendar.getInstance();
            SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.US);
            for (String d : c.days) {
                String[] f = d.split("/");
                xml.append("<day><ObsDate>").append(day.get(Calendar.MONTH) + 1).append('/').append(day.get(Calendar.DAY_OF_MONTH))
                        .append('/').append(day.get(Calendar.YEAR)).append("</ObsDate>")
                        .append("<DayCode>").append(weekday.format(day.getTime())).append("</DayCode>")
                        .append("<TXT_Short>").append(esc(f[1])).append("</TXT_Short>")
                        .append(String.format("<WeatherIcon>%02d</WeatherIcon>", Integer.parseInt(f[0])))
                        .append("<High_Temperature>").append(f[2]).append("</High_Temperature>")
                        .append("<Low_Temperature>").append(f[3]).append("</Low_Temperature>")
                        .append("<WindSpeed>").append(esc(c.windSpeed)).append("</WindSpeed>")
                        .append("<WindDirection>").append(esc(c.windDirection)).append("</WindDirection></day>\n");
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            xml.append("</Forecast>\n");
            break;
        }
        xml.append("</adc_Database>\n");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
