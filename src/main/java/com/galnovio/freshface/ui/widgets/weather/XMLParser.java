/*
 * Turns weather-service XML strings into model objects using a pull parser. parseWeathers walks
 * the adc_Database root and reads a CurrentConditions block and the day elements of a Forecast
 * block. It returns one Weather per day, with the current readings folded into the first day.
 * parseCityList returns one City per location element of a CityList block. Each loop reads
 * START_TAG children until nextTag yields an END_TAG, handles the names it knows, and passes the
 * rest to skipUnknownTag. Then require checks that the parser is back on the matching end tag
 * before the next sibling is read.
 */
package com.galnovio.freshface.ui.widgets.weather;

import com.galnovio.freshface.utils.Utilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    private static final String CODE_NAMESPACE = "";
    private static final String ROOT_NODE = "adc_Database";
    private static final String TAG_CURRENT_CONDITION = "CurrentConditions";
    private static final String TAG_HUMIDITY = "Humidity";
    private static final String TAG_TEMPERATURE = "Temperature";
    private static final String TAG_WEATHER_ICON = "WeatherIcon";
    private static final String TAG_WIND_SPEED = "WindSpeed";
    private static final String TAG_WIND_DIRECTION = "WindDirection";
    private static final String TAG_WEATHER_TEXT = "WeatherText";
    private static final String TAG_FORECAST = "Forecast";
    private static final String TAG_DAY = "day";
    private static final String TAG_DATE = "ObsDate";
    private static final String TAG_DAY_OF_WEEK = "DayCode";
    private static final String TAG_TXT_SHORT = "TXT_Short";
    private static final String TAG_HIGH_TEMP = "High_Temperature";
    private static final String TAG_LOW_TEMP = "Low_Temperature";
    private static final String TAG_CITY_LIST = "CityList";
    private static final String TAG_LOCATION = "location";
    private static final String ATTR_CITY = "city";
    private static final String ATTR_STATE = "state";
    private static final String ATTR_POSTAL = "postal";

    /**
     * Moves event by event until it reaches an END_TAG with the same name as the start tag the
     * parser is on, and leaves the parser there so the caller's require(END_TAG, name) holds. Text
     * and nested elements in between are dropped.
     */
    private static void skipUnknownTag(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        while (parser.next() > 0) {
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                if (parser.getName().equals(tag)) {
                    break;
                }
            }
        }
    }
    
    /**
     * Reads an attribute of the current start tag and trims it. An absent attribute gives ""
     * rather than null.
     */
    private static String getAttributeValue(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(CODE_NAMESPACE, name);
		return value == null ? "" : value.trim();
	}
    
    /**
     * The list holds only the forecast days, in document order. The CurrentConditions object is
     * never added to it. A structural mismatch makes require throw, so the caller gets either the
     * full list or an exception.
     */
    public static List<Weather> parseWeathers(String xmlContent) throws Exception {
    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(new StringReader(xmlContent));

		// Set for the first day element only, so that day alone gets the current readings. It is
		// cleared after that day even when no current conditions were seen.
		boolean isFirstDay = true;
		List<Weather> weathers = new ArrayList<Weather>();
		Weather weather = null, currentWeather = null;
		
		// Moves past the prolog to the root element and throws unless that element is
		// adc_Database.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, ROOT_NODE);
		
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			final String name0 = parser.getName();
			parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, name0);
			if (TAG_CURRENT_CONDITION.equals(name0)) {
				currentWeather = weather = new Weather();
				
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					final String name1 = parser.getName();
					parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, name1);
					if (TAG_HUMIDITY.equals(name1)) {
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// which the require after this chain expects.
						weather.humidity = parser.nextText().trim();
					} else if (TAG_TEMPERATURE.equals(name1)) {
						weather.curTemp = Utilities.getInt(parser.nextText().trim());
					}  else if (TAG_WEATHER_ICON.equals(name1)) {
						weather.iconId = Utilities.getInt(parser.nextText().trim());
					}  else if (TAG_WIND_SPEED.equals(name1)) {
						weather.windSpeed = parser.nextText().trim();
					} else if (TAG_WIND_DIRECTION.equals(name1)) {
						weather.windDirection = parser.nextText().trim();
					} else if (TAG_WEATHER_TEXT.equals(name1)) {
						weather.condition = parser.nextText().trim();
					} else {
						skipUnknownTag(parser);
					}
					parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, name1);
				}
			} else if (TAG_FORECAST.equals(name0)){
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					final String name1 = parser.getName();
					parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, name1);
					if (TAG_DAY.equals(name1)) {
						// Each day element gets a new Weather, so no value carries over between
						// days except through the first-day merge below.
						weather = new Weather();
						
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							final String name2 = parser.getName();
							parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, name2);
							if (TAG_DATE.equals(name2)) {
								weather.date = parser.nextText().trim();
							} else if (TAG_DAY_OF_WEEK.equals(name2)) {
								weather.dayOfWeek = parser.nextText().trim();
							} else if (TAG_TXT_SHORT.equals(name2)) {
								weather.condition = parser.nextText().trim();
							}  else if (TAG_WEATHER_ICON.equals(name2)) {
								weather.iconId = Utilities.getInt(parser.nextText().trim());
							} else if (TAG_HIGH_TEMP.equals(name2)) {
								weather.highTemp = Utilities.getInt(parser.nextText().trim());
							} else if (TAG_LOW_TEMP.equals(name2)) {
								weather.lowTemp = Utilities.getInt(parser.nextText().trim());
							}  else if (TAG_WIND_SPEED.equals(name2)) {
								weather.windSpeed = parser.nextText().trim();
							} else if (TAG_WIND_DIRECTION.equals(name2)) {
								weather.windDirection = parser.nextText().trim();
							} else {
								skipUnknownTag(parser);
							}
							parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, name2);
						}
						
						// The first day keeps its own date, day code and high/low temperatures,
						// but takes condition, wind, humidity, icon and current temperature from
						// CurrentConditions. For example, a current Temperature of 20 and a first
						// day with High_Temperature 25 give a Weather with curTemp 20 and highTemp
						// 25. This happens only when CurrentConditions comes before Forecast,
						// because currentWeather is still null otherwise.
						if (isFirstDay) {
							if (null != currentWeather) {
								weather.condition = currentWeather.condition;
								weather.windDirection = currentWeather.windDirection; 
								weather.windSpeed = currentWeather.windSpeed;
								weather.humidity = currentWeather.humidity;
								weather.iconId = currentWeather.iconId;
								weather.curTemp = currentWeather.curTemp;
							}
							isFirstDay = false;
						}
						
						weathers.add(weather);
					} else {
						skipUnknownTag(parser);
					}
					parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, name1);
				}
			} else {
				skipUnknownTag(parser);
			}
			parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, name0);
		}
		
		parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, ROOT_NODE);
		return weathers;
    }
    
    /**
     * Returns one City per location element inside CityList, in document order. Other elements at
     * either level are skipped.
     */
    public static List<City> parseCityList(String xmlContent) throws Exception {
    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlContent));
		List<City> cityList = new ArrayList<City>();
		City cityInfo;

		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, ROOT_NODE);

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			final String name0 = parser.getName();
			parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, name0);
			if (TAG_CITY_LIST.equals(name0)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					final String name1 = parser.getName();
					parser.require(XmlPullParser.START_TAG, CODE_NAMESPACE, name1);
					if (TAG_LOCATION.equals(name1)) {
						cityInfo = new City();
						cityInfo.name     = getAttributeValue(parser, ATTR_CITY);
						// The state attribute is stored in the country field.
						cityInfo.country = getAttributeValue(parser, ATTR_STATE);
						cityInfo.zipcode  = getAttributeValue(parser, ATTR_POSTAL);
						
						// A location is read from its attributes only. This step moves to the
						// element's end tag so the require below holds. A location that has child
						// elements would land on a START_TAG here and make that require throw.
						parser.nextTag();
						cityList.add(cityInfo);
					} else {
						skipUnknownTag(parser);
					}
					parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, name1);
				}
			} else {
				skipUnknownTag(parser);
			}
			parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, name0);
		}
		
		parser.require(XmlPullParser.END_TAG, CODE_NAMESPACE, ROOT_NODE);
		return cityList;
    }
}
