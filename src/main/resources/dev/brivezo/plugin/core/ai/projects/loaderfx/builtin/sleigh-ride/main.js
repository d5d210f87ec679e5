// Sleigh ride - a sleigh crosses a snowy night sky. Every file the agent edits
// drops a present; Space (after a click on the strip) rings the bells.

// The sky is made once per theme and the stars twinkle through globalAlpha, so a frame
// builds no new colours.
var flakes = [], presents = [], stars = [], bells = 0, sky = null, skyNight = null;

function init(api) {
  for (var i = 0; i < 40; i++) {
    flakes.push({ x: api.random(api.width), y: api.random(api.height), s: api.random(4, 12) });
  }
  for (var j = 0; j < 18; j++) {
    stars.push({ x: api.random(api.width), y: api.random(20), p: api.random(6) });
  }
}

function sleighX(api) {
  return (api.time * 30) % (api.width + 60) - 30;
}

function onAgent(event, api) {
  if (event.type === "fileEdit" || event.type === "toolCall") {
    presents.push({ x: sleighX(api) + 6, y: 12, vy: 0, hue: presents.length % 2 });
  }
}

function update(dt, input, api) {
  for (var i = 0; i < flakes.length; i++) {
    var f = flakes[i];
    f.y += f.s * dt;
    f.x -= 6 * dt;
    if (f.y > api.height) { f.y = -1; f.x = api.random(api.width); }
    if (f.x < 0) { f.x += api.width; }
  }
  for (var p = presents.length - 1; p >= 0; p--) {
    presents[p].vy += 60 * dt;
    presents[p].y = Math.min(30, presents[p].y + presents[p].vy * dt);
  }
  if (presents.length > 12) {
    presents.shift();
  }
  if (input.pressed("Space") || input.mouse.clicked) {
    bells = 1;
  }
  bells = Math.max(0, bells - dt);
}

function draw(ctx, api) {
  if (skyNight !== api.theme.night) {
    skyNight = api.theme.night;
    sky = ctx.createLinearGradient(0, 0, 0, api.height);
    sky.addColorStop(0, api.mix(skyNight, "#000020", 0.6));
    sky.addColorStop(1, skyNight);
  }
  ctx.fillStyle = sky;
  ctx.fillRect(0, 0, api.width, api.height);

  ctx.fillStyle = "#ffffff";
  for (var s = 0; s < stars.length; s++) {
    ctx.globalAlpha = 0.4 + 0.4 * Math.sin(api.time * 2 + stars[s].p);
    ctx.fillRect(stars[s].x, stars[s].y, 1, 1);
  }
  ctx.globalAlpha = 1;

  // Snow on the ground.
  ctx.fillStyle = "#e8f0ff";
  ctx.fillRect(0, 32, api.width, 4);

  for (var p = 0; p < presents.length; p++) {
    ctx.fillStyle = presents[p].hue ? api.theme.accent : api.theme.neon;
    ctx.fillRect(presents[p].x, presents[p].y, 4, 4);
    ctx.fillStyle = "#ffd54f";
    ctx.fillRect(presents[p].x + 1.5, presents[p].y, 1, 4);
  }

  // The sleigh and its reindeer, bobbing.
  var x = sleighX(api);
  var bob = Math.sin(api.time * 6) * 1.5;
  api.sprite([
    "#   #   ",
    " ###### ",
    " #    # "
  ], x + 16, 9 + bob, 1, { "#": "#a1887f" });
  api.sprite([
    "##    ",
    "######",
    " #### "
  ], x, 10 + bob, 2, { "#": "#c62828" });
  ctx.strokeStyle = "#a1887f";
  ctx.beginPath();
  ctx.moveTo(x + 12, 12 + bob);
  ctx.lineTo(x + 17, 11 + bob);
  ctx.stroke();

  if (bells > 0) {
    ctx.globalAlpha = bells;
    api.sprite([" # ", "###", "###", " # "], x + 24, 4 + bob - bells * 3, 1, { "#": "#ffd54f" });
    ctx.globalAlpha = 1;
  }

  ctx.fillStyle = "#ffffff";
  for (var i = 0; i < flakes.length; i++) {
    ctx.fillRect(flakes[i].x, flakes[i].y, 1, 1);
  }
}
