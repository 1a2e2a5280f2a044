/*
 * Map API stand-in of RTRC's stubs/ (served as weltarex.js by the road service replacement),
 * NOT the map vendor's API: plain DOM, only what src/main/assets/index.html uses. No tiles:
 * marker elements are placed around the centre at the zoom's scale. Units: degrees x 3,600,000.
 */
(function (window, document) {
	var W = window.Weltarex = {};

	// 服务地址: the directory of this script's url
	var me = document.currentScript, all = document.getElementsByTagName('script');
	for (var i = all.length - 1; !me && i >= 0; i--) { me = /weltarex\.js/.test(all[i].src) && all[i]; }
	var base = me ? me.src.replace(/[?#].*$/, '').replace(/[^\/]*$/, '') : '';

	W.CLDPoint = function (x, y) { this.x = Math.round(x); this.y = Math.round(y); };

	// map units per CSS pixel: zoom 12 is 256 units (about 8 m)
	function upp(zoom) { return Math.pow(2, 20 - zoom); }

	// events: 'dragend' (centre), 'dblclick' (point), 'zoomend' (zoom)
	W.Map = function (element, center, zoom) {
		var self = this, start = null, lastTap = 0;
		this.el = element; this.center = center; this.zoom = zoom || 11;
		this.markers = []; this.listeners = {};
		element.style.overflow = 'hidden';
		if (window.getComputedStyle(element).position === 'static') { element.style.position = 'relative'; }

		function pos(e) {
			var t = e.touches ? e.touches[0] || e.changedTouches[0] : e;
			return { x: t.clientX, y: t.clientY };
		}
		// 拖动: mouse or one finger, a drag once moved 10 px
		function down(e) {
			var p = pos(e);
			start = e.touches && e.touches.length > 1 ? null : { x: p.x, y: p.y, c: self.center };
		}
		function move(e) {
			if (!start || (e.touches && e.touches.length > 1)) { return; }
			var p = pos(e), u = upp(self.zoom), dx = p.x - start.x, dy = p.y - start.y;
			start.moved = start.moved || Math.abs(dx) + Math.abs(dy) >= 10;
			if (start.moved) {
				self.setCenter(new W.CLDPoint(start.c.x - dx * u, start.c.y + dy * u));
				e.preventDefault();
			}
		}
		function up(e) {
			if (start && start.moved) {
				self.fire('dragend', self.center);
			} else if (start && e.changedTouches) {
				// 双击 on a touch screen: two taps within 300 ms (no dblclick event follows)
				var now = new Date().getTime();
				if (now - lastTap < 300) { e.preventDefault(); dbl(e); now = 0; }
				lastTap = now;
			}
			start = null;
		}
		function dbl(e) { self.fire('dblclick', self.pointAt(pos(e))); }
		var on = { mousedown: down, mousemove: move, mouseup: up, touchstart: down,
			touchmove: move, touchend: up, dblclick: dbl };
		for (var name in on) { element.addEventListener(name, on[name], false); }
		W.current = this;
		this.render();
	};

	var M = W.Map.prototype;
	M.getCenter = function () { return this.center; };
	M.setCenter = function (point) { this.center = point; this.render(); };
	M.setZoom = function (zoom) {
		zoom = Math.max(3, Math.min(18, zoom));
		if (zoom !== this.zoom) { this.zoom = zoom; this.render(); this.fire('zoomend', zoom); }
	};
	M.zoomIn = function () { this.setZoom(this.zoom + 1); };
	M.zoomOut = function () { this.setZoom(this.zoom - 1); };
	M.addListener = function (name, fn) { (this.listeners[name] = this.listeners[name] || []).push(fn); };
	M.fire = function (name, arg) {
		for (var i = 0, list = this.listeners[name] || []; i < list.length; i++) { list[i](arg); }
	};
	// the point under a page position {x: clientX, y: clientY}
	M.pointAt = function (p) {
		var r = this.el.getBoundingClientRect(), u = upp(this.zoom);
		return new W.CLDPoint(this.center.x + (p.x - r.left - r.width / 2) * u,
			this.center.y - (p.y - r.top - r.height / 2) * u);
	};

	// 标注, centred on the point: opts {icon: picture url, text, className, onclick}
	M.addMarker = function (point, opts) {
		var el = document.createElement(opts.icon ? 'img' : 'div');
		el.className = 'wtx-marker ' + (opts.className || '');
		el.style.cssText = 'position:absolute;-webkit-transform:translate(-50%,-50%);transform:translate(-50%,-50%)';
		if (opts.icon) { el.src = opts.icon; } else { el.appendChild(document.createTextNode(opts.text || '')); }
		if (opts.onclick) {
			el.addEventListener('click', function (e) { e.stopPropagation(); opts.onclick(); }, false);
		}
		var marker = { el: this.el.appendChild(el), point: point };
		this.markers.push(marker);
		this.place(marker);
		return marker;
	};
	M.moveMarker = function (marker, point, icon) {
		marker.point = point;
		if (icon && marker.el.tagName === 'IMG') { marker.el.src = icon; }
		this.place(marker);
	};
	M.removeMarker = function (marker) {
		var i = this.markers.indexOf(marker);
		if (i >= 0) { this.markers.splice(i, 1); }
		if (marker.el.parentNode) { marker.el.parentNode.removeChild(marker.el); }
	};
	M.place = function (marker) {
		var u = upp(this.zoom), s = marker.el.style;
		s.left = Math.round(this.el.clientWidth / 2 + (marker.point.x - this.center.x) / u) + 'px';
		s.top = Math.round(this.el.clientHeight / 2 - (marker.point.y - this.center.y) / u) + 'px';
	};
	M.render = function () {
		for (var i = 0; i < this.markers.length; i++) { this.place(this.markers[i]); }
	};

	// 双指缩放: zoom by the ratio of finger distances (CSS pixels)
	var pinch = null;
	function dist(a, b) { return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)) || 1; }
	W.CLDTouth = {
		gestureStart: function (a, b) { pinch = W.current ? { d: dist(a, b), zoom: W.current.zoom } : null; },
		gestureChange: function (a, b) {
			if (pinch) { W.current.setZoom(pinch.zoom + Math.round(Math.log(dist(a, b) / pinch.d) / Math.LN2)); }
		},
		gestureEnd: function () { pinch = null; }
	};

	// 地图服务 (JSONP): ok(data), or fail() when the request fails, answers no data or times out
	var seq = 0;
	function jsonp(path, params, ok, fail) {
		var name = '_wtxcb' + (++seq), s = document.createElement('script'), done = false, q = [];
		for (var k in params) { q.push(k + '=' + encodeURIComponent(params[k])); }
		function end(data, good) {
			if (done) { return; }
			done = true;
			clearTimeout(timer);
			window[name] = function () {};
			s.parentNode.removeChild(s);
			if (good) { ok(data); } else if (fail) { fail(); }
		}
		window[name] = function (data) { end(data, true); };
		s.onerror = s.onload = function () { end(null, false); };
		var timer = setTimeout(s.onerror, 15000);
		s.src = base + path + '?' + q.concat('callback=' + name).join('&');
		document.getElementsByTagName('head')[0].appendChild(s);
	}
	function xy(x, y) { return { x: Math.round(x), y: Math.round(y) }; }
	W.Service = {
		road: function (x, y, ok, fail) { jsonp('road', xy(x, y), ok, fail); },
		conditions: function (ok, fail) { jsonp('conditions', {}, ok, fail); },
		poi: function (key, ok, fail) { jsonp('poi', { key: key }, ok, fail); },
		city: function (x, y, ok, fail) { jsonp('city', xy(x, y), ok, fail); }
	};
})(window, document);
