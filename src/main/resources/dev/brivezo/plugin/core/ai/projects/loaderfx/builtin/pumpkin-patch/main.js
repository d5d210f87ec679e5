// Pumpkin patch - jack-o'-lanterns flicker under the moon. A bat flies out at
// every tool call; an error makes every lantern flare. Click a pumpkin to light it.

// The field is mixed once per theme and the lanterns flicker through globalAlpha, so a frame
// builds no new colours.
var pumpkins = [], bats = [], flare = 0, field = null, fieldNight = null;

function init(api) {
  for (var x = 14; x < api.width - 10; x += 24) {
    pumpkins.push({ x: x + api.random(-4, 4), lit: api.random() < 0.6, p: api.random(6) });
  }
}

function onAgent(event, api) {
  if (event.type === "toolCall" || event.type === "fileEdit") {
    var from = pumpkins[Math.floor(api.random(pumpkins.length))];
    bats.push({ x: from.x, y: 26, vx: api.random(-30, 30), vy: -20, t: 0 });
  } else if (event.type === "toolError" || event.type === "turnStart") {
    flare = 1;
  }
}

function update(dt, input, api) {
  flare = Math.max(0, flare - dt);
  for (var i = bats.length - 1; i >= 0; i--) {
    var b = bats[i];
    b.t += dt;
    b.x += b.vx * dt;
    b.y += b.vy * dt;
    if (b.y < -6 || b.t > 4) { bats.splice(i, 1); }
  }
  if (input.mouse.clicked) {
    for (var p = 0; p < pumpkins.length; p++) {
      if (Math.abs(pumpkins[p].x - input.mouse.x) < 8) { pumpkins[p].lit = !pumpkins[p].lit; }
    }
  }
}

function draw(ctx, api) {
  if (fieldNight !== api.theme.night) {
    fieldNight = api.theme.night;
    field = api.mix(fieldNight, "#1a0a2a", 0.5);
  }
  ctx.fillStyle = field;
  ctx.fillRect(0, 0, api.width, api.height);

  // The moon, with a soft glow.
  var glow = ctx.createRadialGradient(190, 10, 2, 190, 10, 14);
  glow.addColorStop(0, "rgba(255,244,200,0.5)");
  glow.addColorStop(1, "rgba(255,244,200,0)");
  ctx.fillStyle = glow;
  ctx.fillRect(170, 0, 40, 28);
  ctx.fillStyle = "#fff4c8";
  ctx.beginPath();
  ctx.arc(190, 10, 6, 0, Math.PI * 2);
  ctx.fill();

  ctx.fillStyle = "#2e1b0e";
  ctx.fillRect(0, 32, api.width, 4);

  // All the pumpkins are one shape, all the stems another.
  ctx.fillStyle = "#e65100";
  ctx.beginPath();
  for (var i = 0; i < pumpkins.length; i++) {
    ctx.moveTo(pumpkins[i].x + 7, 27);
    ctx.ellipse(pumpkins[i].x, 27, 7, 5, 0, 0, Math.PI * 2);
  }
  ctx.fill();
  ctx.fillStyle = "#33691e";
  for (var j = 0; j < pumpkins.length; j++) {
    ctx.fillRect(pumpkins[j].x - 1, 20, 2, 3);
  }
  ctx.fillStyle = "#ffeb3b";
  for (var k = 0; k < pumpkins.length; k++) {
    var p = pumpkins[k];
    if (p.lit) {
      ctx.globalAlpha = Math.min(1, 0.6 + 0.3 * Math.sin(api.time * 9 + p.p) + flare * 0.4);
      ctx.fillRect(p.x - 4, 25, 2, 2);
      ctx.fillRect(p.x + 2, 25, 2, 2);
      ctx.fillRect(p.x - 3, 29, 6, 1);
    }
  }
  ctx.globalAlpha = 1;

  for (var b = 0; b < bats.length; b++) {
    var wing = Math.sin(bats[b].t * 20) > 0 ? ["# #", "###"] : ["###", "# #"];
    api.sprite(wing, bats[b].x, bats[b].y, 1, { "#": api.theme.ink });
  }
}
