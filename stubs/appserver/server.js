// Stand-in for the maker's app server (ads and the install report), which can't be had.
// - POST /app/getAdInfo.ax: the ads of the data file (ads.json beside this file, or ADS_FILE).
// - GET /images/...: the ads' banner images.
// - POST /app/clickAdInfo.ax: records the click; GET /admin/clicks lists the recorded clicks.
// - PUT /admin/ads: the ad admin's side: replaces the ad list (a JSON array), or makes
//   getAdInfo answer an error (an object with "error"); DELETE /admin/ads goes back to the file.
// - POST /app/installLog.ax and /app/apnLog.ax: the install report, a licence check: this
//   stand-in always refuses.
// The app reaches it as www.appserver.example through a hosts file (stubs/hosts), port 80.
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.env.PORT || 80);
const adsFile = process.env.ADS_FILE || path.join(__dirname, 'ads.json');
let adsOverride = null;
const clicks = [];

function send(res, code, body, type) {
  res.writeHead(code, { 'Content-Type': type || 'application/json; charset=utf-8' });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const url = req.url.split('?')[0];
    const form = Object.fromEntries(new URLSearchParams(body));
    if (url === '/app/getAdInfo.ax') {
      const ads = adsOverride || JSON.parse(fs.readFileSync(adsFile, 'utf8'));
      if (!Array.isArray(ads)) return send(res, 200, ads);
      return send(res, 200, { success: 'complete', data: ads });
    }
    if (url === '/app/clickAdInfo.ax') {
      clicks.push(form);
      return send(res, 200, { success: 'complete' });
    }
    if (url === '/app/installLog.ax' || url === '/app/apnLog.ax') {
      return send(res, 200, { success: 'complete', stop: 'X' });
    }
    if (url.startsWith('/images/')) {
      const file = path.join(__dirname, 'images', path.basename(url));
      if (!fs.existsSync(file)) return send(res, 404, { error: 'not found' });
      return send(res, 200, fs.readFileSync(file), 'image/png');
    }
    if (url === '/admin/clicks') return send(res, 200, clicks);
    if (url === '/admin/ads' && req.method === 'PUT') {
      adsOverride = JSON.parse(body);
      return send(res, 200, { success: 'complete' });
    }
    if (url === '/admin/ads' && req.method === 'DELETE') {
      adsOverride = null;
      return send(res, 200, { success: 'complete' });
    }
    send(res, 404, { error: 'not found' });
  });
}).listen(port, '127.0.0.1', () => console.log(`app server stand-in on port ${port}`));
