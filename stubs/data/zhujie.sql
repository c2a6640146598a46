-- dict/zhujie.db of the zhujie (注释) note package, type 1, served zipped by the stand-in package
-- server (stubs/server). build.sh makes target/packages/zhujie.db from this file.
--
-- zhujie
--   poem_id   the id of the chapter or poem in guji.db (src/main/sql/guji.sql)
--   label     which text of it: 2 is the one the app shows (every caller asks for 2)
--   text      the notes

CREATE TABLE zhujie (
	poem_id INTEGER NOT NULL,
	label INTEGER NOT NULL,
	text TEXT NOT NULL,
	PRIMARY KEY (poem_id, label)
);

INSERT INTO zhujie (poem_id, label, text) VALUES
(1, 2, '徇齐：思维敏捷。
敦敏：敦厚而勤勉。
天师：黄帝对岐伯的尊称。
术数：调养精气的方法。
恬惔虚无：心境清静安闲，没有杂念。'),
(6, 2, '静夜思：在安静的夜晚产生的思绪。
疑：好像。
举头：抬头。'),
(7, 2, '不觉晓：不知不觉天就亮了。
闻：听见。
啼鸟：鸟的啼叫声。'),
(8, 2, '鹳雀楼：旧址在今山西永济，前对中条山，下临黄河。
白日：太阳。
依：依傍。
尽：消失。
穷：尽，使达到极点。
千里目：眼界宽阔。'),
(9, 2, '香炉：香炉峰，庐山的一座山峰。
紫烟：日光照射下的云雾呈现紫色。
挂前川：挂在山前的河流上。
三千尺：形容山高，是夸张的说法。
九天：天的最高处。'),
(10, 2, '绝：无，没有。
万径：指千万条路，是虚指。
人踪：人的踪迹。
蓑笠：蓑衣和斗笠。'),
(11, 2, '纷纷：形容多。
欲断魂：形容伤感极深。
借问：请问。
杏花村：杏花深处的村庄。'),
(13, 2, '元二：作者的朋友，排行第二。
使：出使。
安西：唐代安西都护府。
渭城：秦都咸阳故城。
浥：湿润。
客舍：旅店。
阳关：在今甘肃敦煌西南，古代通往西域的要道。'),
(14, 2, '国：国都，指长安。
破：陷落。
感时：感伤时局。
烽火：古代报警的烟火，这里指战争。
抵：值。
浑：简直。
不胜簪：插不住簪子。'),
(16, 2, '把酒：端起酒杯。
宫阙：宫殿。
琼楼玉宇：美玉砌成的楼宇，指月中宫殿。
不胜：禁不住。
绮户：雕花的门窗。
婵娟：指月亮。'),
(18, 2, '铭：古代刻在器物上用来警戒自己或称述功德的文字。
灵：神异。
斯：这。
馨：散布很远的香气，这里指品德高尚。
鸿儒：大儒，指学识渊博的人。
白丁：平民，这里指没有学问的人。
案牍：官府的公文。');

-- the package version: AppConfig.packageVersion
PRAGMA user_version = 2;
