// Stand-in for the photo-search API that PhotoApi called (it no longer exists): answers
// /v1/photos/search by tag from the placeholder images in images/, paged, and serves those images.
const http = require('http');
const fs = require('fs');
const path = require('path');

const PORT = Number(process.env.PHOTO_SEARCH_PORT || 8089);
const BASE = 'http://127.0.0.1:' + PORT + '/';
const IMAGES = path.join(__dirname, 'images');
// Each placeholder image with its tags; every one is a wallpaper, the app's default query.
const PHOTOS = [
    {file: 'sea.png', tags: ['wallpapers', 'sea', 'blue', 'water']},
    {file: 'forest.png', tags: ['wallpapers', 'forest', 'green', 'nature']},
    {file: 'sunset.png', tags: ['wallpapers', 'sunset', 'orange', 'sky']},
    {file: 'night.png', tags: ['wallpapers', 'night', 'dark', 'sky']},
    {file: 'flower.png', tags: ['backgrounds', 'flower', 'pink', 'nature']},
];

function search(term, page, size) {
    const wanted = decodeURIComponent(term || '').toLowerCase().split(/\s+/).filter(Boolean);
    const found = PHOTOS.filter(p => wanted.every(w => p.tags.some(t => t.startsWith(w))));
    return found.slice(page * size, (page + 1) * size).map(p => ({
        name: p.file,
        width: 270,
        height: 480,
        images: [{size: 2, url: BASE + 'images/' + p.file}, {size: 5, url: BASE + 'images/' + p.file}],
    }));
}

http.createServer((req, res) => {
    const url = new URL(req.url, BASE);
    if (url.pathname === '/v1/photos/search') {
        const page = parseInt(url.searchParams.get('page') || '0', 10);
        const size = parseInt(url.searchParams.get('size') || '20', 10);
        const photos = search(url.searchParams.get('term'), page, size);
        res.writeHead(200, {'Content-Type': 'application/json'});
        return res.end(JSON.stringify({current_page: page, photos: photos}));
    }
    const file = url.pathname.startsWith('/images/') && path.join(IMAGES, path.basename(url.pathname));
    if (file && fs.existsSync(file)) {
        res.writeHead(200, {'Content-Type': 'image/png'});
        return fs.createReadStream(file).pipe(res);
    }
    res.writeHead(404);
    res.end();
}).listen(PORT, '127.0.0.1', () => console.log('photo-search stand-in on ' + BASE));
