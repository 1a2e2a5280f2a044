/*
 * Map service of the road service replacement (stubs/ of RTRC): serves the map API stand-in
 * (stubs/roadservice/mapapi.js) and the map data the page asks for, computed from the data file.
 * Coordinates in requests and answers are map units (degrees times 3,600,000); an answer is
 * JSONP when the request names a callback.
 */
package roadservice;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers map requests by name from the data file: the nearest road within ROAD_DISTANCE of a
 * point, every condition, the points of interest whose name or address contains the key, and the
 * region code at a point. Coordinates arrive and leave as map units and are turned into degrees in
 * between, and a callback query wraps the answer as JSONP.
 */
final class MapService {
	static final double UNIT = 3600000.0;
	/** The farthest a road may be from a point to be its road: about 1 km. */
	static final double ROAD_DISTANCE = 0.01;

	static RoadService.Response answer(RoadService service, RoadService.Request req, String name)
			throws Exception {
		JSONObject data = service.data();
		Object result;
		switch (name) {
		case "weltarex.js":
			return new RoadService.Response("application/javascript; charset=utf-8",
					Files.readAllBytes(Paths.get(RoadService.DIR + "mapapi.js")));
		case "road":
			result = new JSONObject().put("name", roadAt(data, coordinate(req, "x"), coordinate(req, "y")));
			break;
		case "conditions":
			JSONArray conditions = new JSONArray();
			JSONArray all = data.getJSONArray("conditions");
			for (int i = 0; i < all.length(); i++) {
				conditions.put(located(all.getJSONObject(i)));
			}
			result = conditions;
			break;
		case "poi":
			String key = req.query.get("key");
			JSONArray pois = new JSONArray();
			JSONArray list = data.getJSONArray("pois");
			for (int i = 0; key != null && !key.isEmpty() && i < list.length(); i++) {
				JSONObject p = list.getJSONObject(i);
				if (p.getString("name").contains(key) || p.getString("address").contains(key)) {
					pois.put(located(p));
				}
			}
			result = pois;
			break;
		case "city":
			JSONObject region = service.regionAt(coordinate(req, "x"), coordinate(req, "y"));
			result = new JSONObject().put("code", region == null ? "" : region.getString("code"));
			break;
		default:
			return RoadService.notFound();
		}
		String callback = req.query.get("callback");
		if (callback == null) {
			return RoadService.json(result.toString());
		}
		return new RoadService.Response("application/javascript; charset=utf-8",
				(callback + "(" + result + ");").getBytes("UTF-8"));
	}

	/** A query coordinate in degrees. */
	private static double coordinate(RoadService.Request req, String name) throws Exception {
		return Long.parseLong(req.query.get(name)) / UNIT;
	}

	/** A copy of the record with x, y in map units in place of lon, lat. */
	private static JSONObject located(JSONObject record) throws Exception {
		JSONObject copy = new JSONObject(record.toString());
		copy.put("x", Math.round(((Number) copy.remove("lon")).doubleValue() * UNIT));
		copy.put("y", Math.round(((Number) copy.remove("lat")).doubleValue() * UNIT));
		return copy;
	}

	/** The name of the nearest road within ROAD_DISTANCE, or "". */
	static String roadAt(JSONObject data, double lon, double lat) throws Exception {
		String nearest = "";
		double best = ROAD_DISTANCE;
		JSONArray roads = data.getJSONArray("roads");
		for (int i = 0; i < roads.length(); i++) {
			JSONArray points = roads.getJSONObject(i).getJSONArray("points");
			for (int j = 0; j + 1 < points.length(); j++) {
				double d = distance(lon, lat, points.getJSONArray(j), points.getJSONArray(j + 1));
				if (d <= best) {
					best = d;
					nearest = roads.getJSONObject(i).getString("name");
				}
			}
		}
		return nearest;
	}

	/** The distance in degrees from the point to the segment a-b. */
	private static double distance(double x, double y, JSONArray a, JSONArray b) throws Exception {
		double ax = a.getDouble(0), ay = a.getDouble(1), dx = b.getDouble(0) - ax, dy = b.getDouble(1) - ay;
		double t = Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy)));
		return Math.hypot(x - ax - t * dx, y - ay - t * dy);
	}
}
