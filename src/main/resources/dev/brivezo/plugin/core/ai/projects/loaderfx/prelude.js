// The Loader FX prelude: runs before every loader's main.js, in the same scope.
//
// ScriptScene gives it two globals: __host ({width, height, seed, storage?}) and
// __gfx(op, ...), the host's whole drawing vocabulary. It builds the ctx, api and
// input objects a loader sees and hands them back, with the hooks ScriptScene
// calls every frame, in __host.hooks.
(function (host, gfx) {
  "use strict";

  // ---- seeded random numbers (mulberry32), so a check runs the same every time
  var seed = host.seed >>> 0;
  function random() {
    seed = (seed + 0x6D2B79F5) >>> 0;
    var t = seed;
    t = Math.imul(t ^ (t >>> 15), t | 1);
    t ^= t + Math.imul(t ^ (t >>> 7), t | 61);
    return ((t ^ (t >>> 14)) >>> 0) / 4294967296;
  }

  // ---- colours
  function channels(color) {
    var hex = String(color).replace("#", "");
    if (hex.length === 3) {
      hex = hex[0] + hex[0] + hex[1] + hex[1] + hex[2] + hex[2];
    }
    var value = parseInt(hex.substring(0, 6), 16) || 0;
    return [(value >> 16) & 255, (value >> 8) & 255, value & 255];
  }
  function hex(rgb) {
    var text = "#";
    for (var i = 0; i < 3; i++) {
      var part = Math.max(0, Math.min(255, Math.round(rgb[i]))).toString(16);
      text += part.length < 2 ? "0" + part : part;
    }
    return text;
  }

  // ---- gradients: kept in JS, sent whole when one becomes the fill or stroke
  function Gradient(kind, coords) {
    this.kind = kind;
    this.coords = coords;
    this.stops = [];
  }
  Gradient.prototype.addColorStop = function (offset, color) {
    this.stops.push(+offset, String(color));
  };
  function paint(op, gradientOp, value) {
    if (value instanceof Gradient) {
      gfx(gradientOp, value.kind, value.coords.slice(), value.stops.slice());
    } else {
      gfx(op, String(value));
    }
  }

  // ---- the canvas. The host resets its own state every frame, so the mirror
  // read back through the getters is reset at the same time (frameStart).
  var state;
  var saved = [];
  function fresh() {
    state = {
      fillStyle: "#000000", strokeStyle: "#000000", lineWidth: 1, globalAlpha: 1,
      font: "10px monospace", textAlign: "start", textBaseline: "alphabetic"
    };
    saved.length = 0;
  }
  fresh();

  function copy(from) {
    var to = {};
    for (var key in from) {
      to[key] = from[key];
    }
    return to;
  }

  var ctx = {
    get fillStyle() { return state.fillStyle; },
    set fillStyle(v) { state.fillStyle = v; paint(0, 1, v); },
    get strokeStyle() { return state.strokeStyle; },
    set strokeStyle(v) { state.strokeStyle = v; paint(2, 3, v); },
    get lineWidth() { return state.lineWidth; },
    set lineWidth(v) { state.lineWidth = +v; gfx(4, +v); },
    get globalAlpha() { return state.globalAlpha; },
    set globalAlpha(v) { state.globalAlpha = +v; gfx(5, +v); },
    get font() { return state.font; },
    set font(v) { state.font = String(v); gfx(6, String(v)); },
    get textAlign() { return state.textAlign; },
    set textAlign(v) { state.textAlign = String(v); gfx(7, String(v)); },
    get textBaseline() { return state.textBaseline; },
    set textBaseline(v) { state.textBaseline = String(v); gfx(8, String(v)); },

    fillRect: function (x, y, w, h) { gfx(10, x, y, w, h); },
    strokeRect: function (x, y, w, h) { gfx(11, x, y, w, h); },
    clearRect: function (x, y, w, h) { gfx(12, x, y, w, h); },

    beginPath: function () { gfx(20); },
    moveTo: function (x, y) { gfx(21, x, y); },
    lineTo: function (x, y) { gfx(22, x, y); },
    closePath: function () { gfx(23); },
    rect: function (x, y, w, h) { gfx(24, x, y, w, h); },
    // The host reads the direction argument always, so it is always sent.
    arc: function (x, y, r, a0, a1, ccw) { gfx(25, x, y, r, a0, a1, !!ccw); },
    quadraticCurveTo: function (cx, cy, x, y) { gfx(26, cx, cy, x, y); },
    bezierCurveTo: function (c1x, c1y, c2x, c2y, x, y) { gfx(27, c1x, c1y, c2x, c2y, x, y); },
    fill: function () { gfx(28); },
    stroke: function () { gfx(29); },
    ellipse: function (x, y, rx, ry, rotation, a0, a1, ccw) { gfx(30, x, y, rx, ry, rotation, a0, a1, !!ccw); },

    save: function () { saved.push(copy(state)); gfx(40); },
    restore: function () {
      if (saved.length) {
        state = saved.pop();
      }
      gfx(41);
    },
    translate: function (x, y) { gfx(42, x, y); },
    rotate: function (angle) { gfx(43, angle); },
    scale: function (x, y) { gfx(44, x, y); },
    setTransform: function (a, b, c, d, e, f) { gfx(45, a, b, c, d, e, f); },
    resetTransform: function () { gfx(46); },

    fillText: function (text, x, y) { gfx(50, String(text), x, y); },
    strokeText: function (text, x, y) { gfx(51, String(text), x, y); },
    measureText: function (text) { return { width: gfx(52, String(text)) }; },

    createLinearGradient: function (x0, y0, x1, y1) {
      return new Gradient("linear", [+x0, +y0, +x1, +y1]);
    },
    createRadialGradient: function (x0, y0, r0, x1, y1, r1) {
      return new Gradient("radial", [+x0, +y0, +r0, +x1, +y1, +r1]);
    }
  };

  // ---- storage: one JSON object, written back whole on every set
  var stored = {};
  if (typeof host.storage === "string") {
    try {
      stored = JSON.parse(host.storage) || {};
    } catch (e) {
      stored = {};
    }
  }
  var storage = {
    get: function (key, fallback) {
      return Object.prototype.hasOwnProperty.call(stored, key) ? stored[key] : fallback;
    },
    set: function (key, value) {
      var had = Object.prototype.hasOwnProperty.call(stored, key);
      var before = stored[key];
      stored[key] = value;
      try {
        gfx(90, JSON.stringify(stored));
      } catch (e) {
        // Too big: the slot keeps what it held.
        if (had) {
          stored[key] = before;
        } else {
          delete stored[key];
        }
        throw e;
      }
    }
  };

  var api = {
    width: host.width,
    height: host.height,
    time: 0,
    frame: 0,
    version: 1,
    theme: { accent: "#42a5f5", neon: "#f542c8", ink: "#ffffff", night: "#333333" },
    storage: storage,
    random: function (min, max) {
      if (min === undefined) {
        return random();
      }
      if (max === undefined) {
        max = min;
        min = 0;
      }
      return min + random() * (max - min);
    },
    rgba: function (color, alpha) {
      var c = channels(color);
      return "rgba(" + c[0] + "," + c[1] + "," + c[2] + "," + Math.max(0, Math.min(1, +alpha)) + ")";
    },
    mix: function (a, b, t) {
      var x = channels(a), y = channels(b);
      t = Math.max(0, Math.min(1, +t));
      return hex([x[0] + (y[0] - x[0]) * t, x[1] + (y[1] - x[1]) * t, x[2] + (y[2] - x[2]) * t]);
    },
    // Pixel art, one rectangle per run of a colour along a row.
    sprite: function (rows, x, y, scale, colors) {
      scale = scale || 1;
      var before = state.fillStyle;
      for (var r = 0; r < rows.length; r++) {
        var row = String(rows[r]);
        for (var c = 0; c < row.length; ) {
          var color = colors[row[c]];
          var run = 1;
          while (c + run < row.length && row[c + run] === row[c]) {
            run++;
          }
          if (color) {
            ctx.fillStyle = color;
            gfx(10, x + c * scale, y + r * scale, run * scale, scale);
          }
          c += run;
        }
      }
      ctx.fillStyle = before;
    },
    log: function (message) { gfx(91, String(message)); }
  };

  // ---- input: keys held and pressed this frame, and the pointer
  var held = {};
  var pressed = {};
  var mouse = { x: -1, y: -1, down: false, clicked: false, over: false };
  var input = {
    pressed: function (key) { return pressed[key] === true; },
    down: function (key) { return held[key] === true; },
    mouse: mouse
  };

  host.hooks = {
    ctx: ctx,
    api: api,
    input: input,
    afterUpdate: function () {
      pressed = {};
      mouse.clicked = false;
    },
    frameStart: function (time, frame) {
      api.time = time;
      api.frame = frame;
      fresh();
    },
    theme: function (accent, neon, ink, night) {
      api.theme.accent = accent;
      api.theme.neon = neon;
      api.theme.ink = ink;
      api.theme.night = night;
    },
    event: function (type, detail) {
      return { type: String(type), detail: String(detail) };
    },
    key: function (name, down) {
      if (down && !held[name]) {
        pressed[name] = true;
      }
      held[name] = !!down;
    },
    mouse: function (x, y, down, over) {
      if (down && !mouse.down) {
        mouse.clicked = true;
      }
      mouse.x = over ? x : -1;
      mouse.y = over ? y : -1;
      mouse.down = !!down;
      mouse.over = !!over;
    }
  };
})(__host, __gfx);
