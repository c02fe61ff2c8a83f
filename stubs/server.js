// Stand-in for the feed API (ApiClient.BASE_URL) and the stats server (StatsClient.BASE_URL), which
// cannot be reached here. The app reaches it as its HTTP proxy, so both base URLs stay as they are.
// It serves the articles and settings of data.json beside it. Run: node stubs/server.js [port]
const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const image = fs.readFileSync(path.join(__dirname, 'image.png'));
const port = Number(process.argv[2] || process.env.PORT || 8099);
const cursors = {};

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

function json(res, value) {
  send(res, 200, 'application/json', JSON.stringify(value));
}

function inCategory(category) {
  return data.articles.filter((a) => !category || String(a.category) === category);
}

// The category's articles, `count` at a time; each further call gives the next ones, starting over
// past the end.
function stream(query) {
  const category = query.get('category') || '';
  const articles = inCategory(category);
  const count = Number(query.get('count') || 20);
  const from = cursors[category] || 0;
  const items = articles.slice(from, from + count);
  cursors[category] = from + count >= articles.length ? 0 : from + count;
  return { data: { items } };
}

function find(groupId, itemId) {
  return data.articles.find((a) => a.group_id === groupId && a.item_id === itemId);
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  console.log(req.method, url.host, url.pathname + url.search);
  if (url.pathname === '/api/237/stream') {
    json(res, stream(url.searchParams));
  } else if (url.pathname.startsWith('/api/237/article/content/1/')) {
    const article = find(parts[5], parts[6]);
    if (article) json(res, { data: article });
    else send(res, 404, 'text/plain', 'no such article');
  } else if (url.pathname === '/api/237/article/info') {
    const article = find(url.searchParams.get('group_id'), url.searchParams.get('item_id'));
    const related = article ? inCategory(String(article.category)).filter((a) => a !== article) : [];
    json(res, { data: { items: related } });
  } else if (url.pathname === '/android/install/' || url.pathname === '/android/run/') {
    console.log('stats call', url.pathname, Object.fromEntries(url.searchParams));
    json(res, data.settings);
  } else if (url.pathname.startsWith('/img/')) {
    send(res, 200, 'image/png', image);
  } else {
    send(res, 404, 'text/plain', 'not found');
  }
}).listen(port, '127.0.0.1', () => console.log('stand-in server on 127.0.0.1:' + port));
