# Stand-in for the maps web services the app calls (place suggestions and details in
# AddressAutocompleteFormItem, DistanceMatrixTask, RouteOptimizationTask), which can't be reached
# here. server.py serves its four paths under /maps/api/ on the backend's port; the answers come from the
# addresses of seed/places.json, in the shape the app's parsing reads. Written down in README.md.
import json
import math
import os
import re

COMPONENTS = ("street_number", "route", "locality", "administrative_area_level_1", "postal_code", "country")
SPEED = 40 / 3.6  # metres a second: every trip is driven at 40 km/h
PLACES = []


def load(seed_dir):
    with open(os.path.join(seed_dir, "places.json")) as f:
        PLACES[:] = json.load(f)["_places"]


def street(place):
    return "%s %s" % (place["street_number"], place["route"])


def description(place):
    return "%s, %s, %s %s, %s" % (street(place), place["locality"], place["administrative_area_level_1"],
                                  place["postal_code"], place["country"])


def locate(text):
    """The (lat, lng) of an address the app sends: "lat, lng", or one that starts with a place's street; else None."""
    text = " ".join(text.split()).lower()
    at = re.match(r"^(-?\d+(?:\.\d+)?), ?(-?\d+(?:\.\d+)?)$", text)
    if at:
        return float(at.group(1)), float(at.group(2))
    for place in PLACES:
        if re.match(re.escape(street(place).lower()) + "(,|$)", text):
            return place["lat"], place["lng"]
    return None


def metres(a, b):
    """The great-circle distance between two (lat, lng) points."""
    lat1, lng1, lat2, lng2 = map(math.radians, a + b)
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def answer(path, params):
    name = path.strip("/")[len("maps/api/"):]
    if name == "place/autocomplete/json":
        typed = " ".join(params.get("input", "").split()).lower()
        found = [p for p in PLACES if typed in description(p).lower()]
        return {"status": "OK" if found else "ZERO_RESULTS",
                "predictions": [{"description": description(p), "place_id": p["placeId"]} for p in found]}
    if name == "place/details/json":
        place = next((p for p in PLACES if p["placeId"] == params.get("placeid")), None)
        if place is None:
            return {"status": "NOT_FOUND"}
        return {"status": "OK", "result": {
            "address_components": [{"short_name": place[c], "types": [c]} for c in COMPONENTS],
            "geometry": {"location": {"lat": place["lat"], "lng": place["lng"]}}}}
    if name == "distancematrix/json":
        a, b = locate(params.get("origins", "")), locate(params.get("destinations", ""))
        if a is None or b is None:
            return {"status": "OK", "rows": [{"elements": [{"status": "NOT_FOUND"}]}]}
        distance = metres(a, b)
        return {"status": "OK", "rows": [{"elements": [{"status": "OK", "distance": {"value": round(distance)},
                                                        "duration": {"value": round(distance / SPEED)}}]}]}
    if name == "directions/json":
        origin, destination = locate(params.get("origin", "")), locate(params.get("destination", ""))
        stops = [locate(w) for w in params.get("waypoints", "").split("|") if w != "optimize:true"]
        if origin is None or destination is None or None in stops:
            return {"status": "NOT_FOUND", "routes": []}
        order = sorted(range(len(stops)), key=lambda i: metres(origin, stops[i]))
        return {"status": "OK", "routes": [{"waypoint_order": order}]}
    return {"status": "INVALID_REQUEST"}
