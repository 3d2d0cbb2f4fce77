// Writes the Quran text of the npm package quran-json as the asset quran.txt, one ayah a line
// (sura|aya|text), and the sorah names and ayat counts as the resource arrays of MainActivity.
// Usage: node quran.js <quran.json> <assets folder> <res folder>
const fs = require('fs');
const [json, assets, res] = process.argv.slice(2);
const lines = [], names = [], counts = [];
for (const sorah of JSON.parse(fs.readFileSync(json, 'utf8'))) {
	names.push('<item>' + sorah.name + '</item>');
	counts.push('<item>' + sorah.total_verses + '</item>');
	for (const ayah of sorah.verses)
		lines.push(sorah.id + '|' + ayah.id + '|' + ayah.text);
}
fs.mkdirSync(assets, { recursive: true });
fs.mkdirSync(res + '/values', { recursive: true });
fs.writeFileSync(assets + '/quran.txt', lines.join('\n') + '\n');
fs.writeFileSync(res + '/values/arrays.xml', '<resources>\n<string-array name="sorah_names">'
		+ names.join('') + '</string-array>\n<integer-array name="ayat_count">'
		+ counts.join('') + '</integer-array>\n</resources>\n');
