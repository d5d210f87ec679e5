// Runner - a little runner hops over what the agent does.
// Every tool call sends a block down the track; the runner jumps it by itself,
// or when you click the strip and press Space. Jumps cleared are kept in storage.

var GROUND = 30;
var RUNNER = [
  " ## ",
  " ## ",
  "####",
  " ## ",
  "#  #"
];

var y = 0, vy = 0, blocks = [], sparks = [], scroll = 0, cleared = 0, best = 0;

function init(api) {
  best = api.storage.get("best", 0);
}

function jump() {
  if (y === 0) {
    vy = -120;
  }
}

function onAgent(event, api) {
  if (event.type === "toolCall" || event.type === "fileEdit") {
    blocks.push({ x: api.width + 4, h: event.type === "fileEdit" ? 8 : 5 });
  } else if (event.type === "toolError" || event.type === "needsYou") {
    for (var i = 0; i < 8; i++) {
      sparks.push({ x: 40, y: GROUND - 8, vx: api.random(-40, 40), vy: api.random(-60, -10), life: 0.6 });
    }
  }
}

function update(dt, input, api) {
  scroll = (scroll + dt * 60) % 12;
  if (input.pressed("Space") || input.pressed("ArrowUp") || input.mouse.clicked) {
    jump();
  }
  for (var i = blocks.length - 1; i >= 0; i--) {
    var b = blocks[i];
    b.x -= dt * 60;
    // Jump by itself when a block comes close.
    if (b.x > 44 && b.x < 52) {
      jump();
    }
    if (b.x < -6) {
      blocks.splice(i, 1);
      cleared++;
      if (cleared > best) {
        best = cleared;
        api.storage.set("best", best);
      }
    }
  }
  vy += 400 * dt;
  y = Math.min(0, y + vy * dt);
  if (y === 0) {
    vy = 0;
  }
  for (var s = sparks.length - 1; s >= 0; s--) {
    var p = sparks[s];
    p.x += p.vx * dt;
    p.y += p.vy * dt;
    p.vy += 150 * dt;
    p.life -= dt;
    if (p.life <= 0) {
      sparks.splice(s, 1);
    }
  }
}

function draw(ctx, api) {
  ctx.fillStyle = api.theme.night;
  ctx.fillRect(0, 0, api.width, api.height);

  // The track, dashes running past.
  ctx.fillStyle = api.rgba(api.theme.ink, 0.35);
  for (var x = -scroll; x < api.width; x += 12) {
    ctx.fillRect(x, GROUND + 1, 6, 1);
  }

  ctx.fillStyle = api.theme.neon;
  for (var i = 0; i < blocks.length; i++) {
    ctx.fillRect(blocks[i].x, GROUND - blocks[i].h, 5, blocks[i].h);
  }

  // Legs swap every few frames while running.
  var legs = y === 0 && Math.floor(api.time * 10) % 2 ? "#  #" : " ## ";
  RUNNER[4] = y === 0 ? legs : "#  #";
  api.sprite(RUNNER, 40, GROUND - 10 + y, 2, { "#": api.theme.accent });

  // Sparks fade through globalAlpha, so a frame builds no new colours.
  for (var s = 0; s < sparks.length; s++) {
    ctx.globalAlpha = sparks[s].life / 0.6;
    ctx.fillRect(sparks[s].x, sparks[s].y, 2, 2);
  }
  ctx.globalAlpha = 1;

  ctx.font = "8px monospace";
  ctx.textAlign = "end";
  ctx.textBaseline = "top";
  ctx.fillStyle = api.theme.ink;
  ctx.fillText(cleared + " / " + best, api.width - 12, 3);
}
