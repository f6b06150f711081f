CREATE TABLE IF NOT EXISTS video_admin (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64) NOT NULL,
    password VARCHAR(64) NOT NULL,
    name VARCHAR(64),
    phone VARCHAR(32),
    adminType VARCHAR(32),
    createTime DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS video_spot (
    id INT AUTO_INCREMENT PRIMARY KEY,
    spotName VARCHAR(128) NOT NULL,
    nvrIp VARCHAR(64),
    ipPassword VARCHAR(128),
    createTime DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS video_camera (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    unitType VARCHAR(128),
    vendor VARCHAR(64),
    agreement VARCHAR(64),
    installationSite VARCHAR(255),
    spot VARCHAR(64),
    channel VARCHAR(64),
    d VARCHAR(64),
    ip VARCHAR(64),
    ipPassword VARCHAR(128),
    cameraCoding VARCHAR(128),
    online VARCHAR(16),
    statu VARCHAR(16),
    remark VARCHAR(255),
    creater VARCHAR(64),
    createTime DATETIME DEFAULT CURRENT_TIMESTAMP,
    lastUpdater VARCHAR(64),
    lastUpdateTime DATETIME NULL ON UPDATE CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS video_player (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(64),
    channel VARCHAR(64),
    d VARCHAR(64),
    playerkey VARCHAR(255),
    vendor VARCHAR(64),
    nowLine VARCHAR(8),
    videoLinks TEXT,
    playerCount INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS video_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cfgClass VARCHAR(64) NOT NULL,
    cfgName VARCHAR(64) NOT NULL,
    cfgValue VARCHAR(255),
    cfgDescription VARCHAR(255),
    allowUpdate TINYINT DEFAULT 0,
    createdTime DATETIME DEFAULT CURRENT_TIMESTAMP,
    updatedTime DATETIME NULL ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_cfg (cfgClass, cfgName)
) DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO video_config (cfgClass, cfgName, cfgValue, cfgDescription, allowUpdate) VALUES
    ('api', 'secret', 'video-media-secret', '流媒体服务器接口秘钥', 0),
    ('system', 'vhost', '127.0.0.1', '流媒体服务器主机', 0),
    ('system', 'port', '8088', '流媒体服务器HTTP端口', 0),
    ('protocol', 'enable_hls', '1', '开启HLS协议', 1),
    ('protocol', 'enable_rtmp', '1', '开启RTMP/FLV协议', 1),
    ('protocol', 'enable_ts', '1', '开启TS协议', 1),
    ('protocol', 'enable_fmp4', '1', '开启FMP4协议', 1);
