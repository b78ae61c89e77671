CREATE TABLE user(
    user_id INTEGER PRIMARY KEY,
    nickname TEXT,
    avatar_url TEXT
);

CREATE TABLE album(
    album_id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    creator_id INTEGER NOT NULL,
    date_updated INTEGER NOT NULL,
    num_new_photos INTEGER NOT NULL,
    last_access INTEGER,
    contents_cached INTEGER NOT NULL
);

CREATE TABLE album_latest_photo(
    album_id INTEGER NOT NULL,
    num INTEGER NOT NULL,
    photo_id TEXT NOT NULL,
    url TEXT NOT NULL,
    author_id INTEGER NOT NULL,
    date_added INTEGER NOT NULL,
    uploading_original INTEGER NOT NULL
);

CREATE TABLE photo(
    album_id INTEGER NOT NULL,
    num INTEGER NOT NULL,
    photo_id TEXT NOT NULL,
    url TEXT NOT NULL,
    author_id INTEGER NOT NULL,
    date_added INTEGER NOT NULL,
    uploading_original INTEGER NOT NULL
);

CREATE TABLE photo_glance(
    album_id INTEGER NOT NULL,
    photo_id TEXT NOT NULL,
    num INTEGER NOT NULL,
    author_id INTEGER NOT NULL,
    emoticon_name TEXT NOT NULL
);

CREATE TABLE album_member(
    album_id INTEGER NOT NULL,
    num INTEGER NOT NULL,
    user_id INTEGER NOT NULL,
    invite_status TEXT
);

CREATE INDEX album_latest_photo_album ON album_latest_photo(album_id);

CREATE INDEX photo_album ON photo(album_id);

CREATE INDEX photo_glance_album ON photo_glance(album_id);

CREATE INDEX album_member_album ON album_member(album_id);
