-- dict/shangxi.db of the shangxi (赏析) note package, type 4, served zipped by the stand-in package
-- server (stubs/server). build.sh makes target/packages/shangxi.db from this file.
--
-- shangxi
--   poem_id   the id of the chapter or poem in guji.db (src/main/sql/guji.sql)
--   label     which text of it: 2 is the one the app shows (every caller asks for 2)
--   text      the appreciation

CREATE TABLE shangxi (
	poem_id INTEGER NOT NULL,
	label INTEGER NOT NULL,
	text TEXT NOT NULL,
	PRIMARY KEY (poem_id, label)
);

INSERT INTO shangxi (poem_id, label, text) VALUES
(6, 2, '全诗只有二十个字，写游子在静夜里望月思乡。前两句写月光洒在床前，诗人一时恍惚，把它当成了地上的秋霜；后两句由“望”到“思”，一抬头、一低头之间，思乡之情自然流露。语言浅白如话，却含蓄深远。'),
(7, 2, '诗人从听觉落笔，写春日清晨醒来的感受：处处鸟啼，说明天已大亮、春光正好；接着想起夜里的风雨，又惦念起被打落的花朵。全诗由喜春到惜春，短短四句写出了对春天的热爱。'),
(8, 2, '前两句写登楼所见，一写山，一写水，把眼前景与想象中的景连成一片，气象雄浑。后两句即景生理，把想看得更远就要登得更高的道理寓于景中，成为激励人不断进取的名句。'),
(10, 2, '诗人用“千山”“万径”写出天地的广阔与寂静，又用“绝”“灭”二字写尽了冷清。在这样空旷的背景上，只有一叶孤舟、一位老翁独钓寒江，形象格外鲜明，正是诗人被贬后不屈心志的写照。'),
(14, 2, '这首诗写于安史之乱中长安沦陷之后。首联写国破城荒，“山河在”与“草木深”对照，更见凄凉；颔联借花鸟写人的感伤；颈联写战乱不止、音信难通；尾联以白发稀疏作结，忧国思家之情沉郁顿挫。'),
(16, 2, '这首词作于中秋之夜，词人与弟弟分别多年，望月怀人。上片由问月起笔，写出出世与入世的矛盾，最终选择留恋人间；下片由月及人，从怨月到理解人生的离合无常，以“但愿人长久，千里共婵娟”的祝愿作结，旷达之中饱含深情。'),
(18, 2, '文章开头以山水作比，引出“斯是陋室，惟吾德馨”的主旨；中间从居室环境、交往的人和日常生活几方面写陋室不陋；结尾引诸葛庐、子云亭和孔子的话，表明安贫乐道的情操。全文短小精悍，音韵和谐。');

-- the package version: AppConfig.packageVersion
PRAGMA user_version = 2;
