#!/usr/bin/env python3
"""Makes src/main/assets/countries.geojson (the borders that ReverseGeocodingUtils reads) from the
border data of the npm package @rapideditor/country-coder 5.6.1 (src/data/borders.json, ISC licence):
    npm pack @rapideditor/country-coder@5.6.1 && tar xzf rapideditor-country-coder-*.tgz
    python3 tools/countries-geojson.py package/src/data/borders.json src/main/assets/countries.geojson
Keeps each feature that has a border and an ISO 3166-1 alpha-2 code (its sovereign country's, else its own)
as {"type":"Feature","id":CODE,"properties":{"name":..},"geometry":MultiPolygon}; the borders are
simplified (Douglas-Peucker, TOL degrees) and rounded to ND decimals."""
import json, sys

TOL = 0.2
ND = 1


def simplify(pts):
    if len(pts) < 3:
        return pts
    (x1, y1), (x2, y2) = pts[0], pts[-1]
    dx, dy = x2 - x1, y2 - y1
    norm = (dx * dx + dy * dy) ** 0.5
    best, idx = -1.0, 0
    for i in range(1, len(pts) - 1):
        px, py = pts[i]
        d = abs(dy * px - dx * py + x2 * y1 - y2 * x1) / norm if norm else ((px - x1) ** 2 + (py - y1) ** 2) ** 0.5
        if d > best:
            best, idx = d, i
    if best <= TOL:
        return [pts[0], pts[-1]]
    return simplify(pts[:idx + 1])[:-1] + simplify(pts[idx:])


def ring(r):
    # a closed ring is split in two halves so that the simplification keeps its far point
    # (a ring that would shrink below a triangle keeps all its points, to 2 or 3 decimals)
    half = len(r) // 2
    for pts, nd in ((simplify(r[:half + 1])[:-1] + simplify(r[half:]), ND), (r, 2), (r, 3)):
        out = [[round(x, nd), round(y, nd)] for x, y in pts]
        out = [p for i, p in enumerate(out) if i == 0 or p != out[i - 1]]
        if len(out) >= 4:
            return out
    return None


features = []
for f in json.load(open(sys.argv[1]))['features']:
    p, g = f['properties'], f.get('geometry')
    code = p.get('country') or p.get('iso1A2')
    if not g or not code:
        continue
    polys = g['coordinates'] if g['type'] == 'MultiPolygon' else [g['coordinates']]
    out = []
    for poly in polys:
        rings = [ring(r) for r in poly]
        if rings[0]:
            out.append([r for r in rings if r])
    features.append({'type': 'Feature', 'id': code, 'properties': {'name': p['nameEn']},
                     'geometry': {'type': 'MultiPolygon', 'coordinates': out}})
with open(sys.argv[2], 'w') as o:
    o.write('{"type":"FeatureCollection","features":[\n')
    o.write(',\n'.join(json.dumps(f, separators=(',', ':')) for f in features))
    o.write('\n]}\n')
