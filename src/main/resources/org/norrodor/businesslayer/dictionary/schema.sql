-- Tablas de la BusinessLayer en MariaDB: el diccionario (BL_Def*), las secuencias, los bloqueos y
-- los usuarios. Los nombres de las columnas son los que leen y escriben el diccionario, las
-- secuencias y los bloqueos.

CREATE TABLE IF NOT EXISTS BL_DefTable (
  `TableName` VARCHAR(100),
  `ConnectionName` VARCHAR(100),
  `Virtual` BOOLEAN,
  `RecordFQCN` VARCHAR(255),
  `BusinessLogicFQCN` VARCHAR(255),
  `PersistenceFQCN` VARCHAR(255),
  `SequenceName` VARCHAR(100),
  `SequenceDestinationColumn` VARCHAR(100),
  `SequencePartitionersColumns` VARCHAR(255),
  `Caption` VARCHAR(255),
  `Description` VARCHAR(1000),
  `PreGenerateSequence` BOOLEAN,
  PRIMARY KEY (TableName)
);

CREATE TABLE IF NOT EXISTS BL_DefColumn (
  `TableName` VARCHAR(100),
  `ColumnName` VARCHAR(100),
  `ColumnIndex` INT,
  `DataType` INT,
  `PrimaryKey` BOOLEAN,
  `Length` INT,
  `Decimals` INT,
  `Virtual` BOOLEAN,
  `DefaultValue` VARCHAR(255),
  `SqlSearch` VARCHAR(1000),
  `SqlDescription` VARCHAR(1000),
  `UseBusinessConnection` BOOLEAN,
  `DependColumns` VARCHAR(255),
  `Required` INT,
  `ForbiddenZero` BOOLEAN,
  `ForbiddenNegative` BOOLEAN,
  `ForceCase` INT,
  `ReadOnlyAtInsert` BOOLEAN,
  `ReadOnlyAtUpdate` BOOLEAN,
  `Caption` VARCHAR(255),
  `Comment` VARCHAR(1000),
  `MaxValue` VARCHAR(50),
  `MinValue` VARCHAR(50),
  `Pattern` VARCHAR(255),
  `Multivalue` BOOLEAN,
  `MinMultiplicity` INT,
  `MaxMultiplicity` INT,
  `SqlGetAllMultivalues` VARCHAR(1000),
  `SqlInsertSingleMultivalue` VARCHAR(1000),
  `SqlDeleteSingleMultivalue` VARCHAR(1000),
  PRIMARY KEY (TableName, ColumnName)
);

CREATE TABLE IF NOT EXISTS BL_DefJavaScriptRule (
  `TableName` VARCHAR(100),
  `RuleIndex` INT,
  `Description` VARCHAR(255),
  `SourceCode` TEXT,
  `UserMessage` VARCHAR(1000),
  `ValidateInNew` BOOLEAN,
  `ValidateInRead` BOOLEAN,
  `ValidateInInsert` BOOLEAN,
  `ValidateInUpdate` BOOLEAN,
  `ValidateInDelete` BOOLEAN,
  `Severity` INT,
  `ExecuteInClient` BOOLEAN,
  `Disabled` BOOLEAN,
  PRIMARY KEY (TableName, RuleIndex)
);

CREATE TABLE IF NOT EXISTS BL_DefSQLRule (
  `TableName` VARCHAR(100),
  `RuleIndex` INT,
  `SQLSelect` TEXT,
  `UseBusinessConnection` BOOLEAN,
  `DependColumns` VARCHAR(255),
  `UserMessage` VARCHAR(1000),
  `ValidateInNew` BOOLEAN,
  `ValidateInRead` BOOLEAN,
  `ValidateInInsert` BOOLEAN,
  `ValidateInUpdate` BOOLEAN,
  `ValidateInDelete` BOOLEAN,
  `Severity` INT,
  `Disabled` BOOLEAN,
  PRIMARY KEY (TableName, RuleIndex)
);

CREATE TABLE IF NOT EXISTS BL_DefMasterDetail (
  `TableNameMaster` VARCHAR(100),
  `TableNameDetail` VARCHAR(100),
  `Sql` VARCHAR(1000),
  `DependColumns` VARCHAR(255),
  PRIMARY KEY (TableNameMaster, TableNameDetail)
);

CREATE TABLE IF NOT EXISTS DL_User (
  `UserID` VARCHAR(50),
  `Password` VARCHAR(100),
  PRIMARY KEY (UserID)
);

CREATE TABLE IF NOT EXISTS BL_Sequence (
  `CodSequence` VARCHAR(100),
  `Description` VARCHAR(255),
  `MinValue` BIGINT,
  `MaxValue` BIGINT,
  `Cyclic` BOOLEAN,
  PRIMARY KEY (CodSequence)
);

CREATE TABLE IF NOT EXISTS BL_SequenceValues (
  `CodSequence` VARCHAR(100),
  `Partitioner1` VARCHAR(100),
  `Partitioner2` VARCHAR(100),
  `Partitioner3` VARCHAR(100),
  `CurrentValue` VARCHAR(30),
  PRIMARY KEY (CodSequence, Partitioner1, Partitioner2, Partitioner3)
);

CREATE TABLE IF NOT EXISTS BL_LOCK (
  `category` VARCHAR(100),
  `type` VARCHAR(100),
  `instance` VARCHAR(255),
  `SystemUID` VARCHAR(100),
  `SessionUID` VARCHAR(100),
  `StartLock` DATETIME,
  `HostIP` VARCHAR(50),
  PRIMARY KEY (category, type, instance)
);
