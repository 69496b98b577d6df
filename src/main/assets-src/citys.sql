-- Source of assets/citys.db (built by the pom in generate-sources): the weather city numbers
-- (m.weather.com.cn/data/<city_num>.html) that Util.getCityIdByCityName and Util.getCityId
-- look up by name; each name is a short city name (column 6) of res/raw/city.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('zh_CN');
CREATE TABLE citys (id INTEGER PRIMARY KEY, name TEXT, city_num TEXT);
INSERT INTO citys (name, city_num) VALUES
 ('乌鲁木齐', '101130101'),
 ('克拉玛依', '101130201'),
 ('石河子', '101130301'),
 ('昌吉', '101130401'),
 ('吐鲁番', '101130501'),
 ('库尔勒', '101130601'),
 ('阿克苏', '101130801'),
 ('喀什', '101130901'),
 ('伊宁', '101131001'),
 ('哈密', '101131201'),
 ('和田', '101131301'),
 ('北京', '101010100'),
 ('上海', '101020100'),
 ('广州', '101280101'),
 ('深圳', '101280601'),
 ('杭州', '101210101'),
 ('西安', '101110101'),
 ('兰州', '101160101'),
 ('成都', '101270101');
