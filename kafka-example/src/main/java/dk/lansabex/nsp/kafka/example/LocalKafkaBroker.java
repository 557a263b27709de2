/*
 * Starts ZooKeeper and then one Kafka server in this JVM, on ports the operating system picks,
 * with all their data in one temporary folder. start() must bring ZooKeeper up first, because the
 * broker's zookeeper.connect setting needs ZooKeeper's bound port. close() stops the two in
 * reverse order and then removes the folder.
 */
package dk.lansabex.nsp.kafka.example;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import kafka.metrics.KafkaMetricsReporter;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;
import scala.collection.JavaConverters;

/**
 * A single Kafka broker (the kafka_2.12 server) and its ZooKeeper, both running in this JVM on
 * free ports of 127.0.0.1, with their data in a temporary folder that close() removes.
 */
public final class LocalKafkaBroker implements AutoCloseable {

  private final Path dataDir;
  private final ZooKeeperServer zooKeeper;
  private final ServerCnxnFactory zooKeeperConnections;
  private final KafkaServer kafka;

  private LocalKafkaBroker(Path dataDir, ZooKeeperServer zooKeeper,
      ServerCnxnFactory zooKeeperConnections, KafkaServer kafka) {
    this.dataDir = dataDir;
    this.zooKeeper = zooKeeper;
    this.zooKeeperConnections = zooKeeperConnections;
    this.kafka = kafka;
  }

  public static LocalKafkaBroker start() throws IOException, InterruptedException {
    Path dataDir = Files.createTempDirectory("kafka-example");
    File zooKeeperDir = dataDir.resolve("zookeeper").toFile();
    // Snapshots and transaction logs share the one folder; the tick time is 500 ms.
    ZooKeeperServer zooKeeper = new ZooKeeperServer(zooKeeperDir, zooKeeperDir, 500);
    // Port 0 lets the system choose a free port, which getLocalPort reports after startup; at most
    // 16 client connections are allowed.
    ServerCnxnFactory zooKeeperConnections =
        ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 16);
    zooKeeperConnections.startup(zooKeeper);

    Properties settings = new Properties();
    settings.setProperty("broker.id", "0");
    settings.setProperty("zookeeper.connect", "127.0.0.1:" + zooKeeperConnections.getLocalPort());
    // Port 0 again; the real port is read back later through boundPort.
    settings.setProperty("listeners", "PLAINTEXT://127.0.0.1:0");
    settings.setProperty("log.dirs", dataDir.resolve("kafka").toString());
    settings.setProperty("num.partitions", "1");
    // With a single broker, the internal offsets and transaction topics can have only one replica;
    // Kafka's defaults ask for more and would fail here.
    settings.setProperty("offsets.topic.replication.factor", "1");
    settings.setProperty("offsets.topic.num.partitions", "1");
    settings.setProperty("transaction.state.log.replication.factor", "1");
    settings.setProperty("transaction.state.log.min.isr", "1");
    // A zero rebalance delay lets a new consumer group get its partitions at once, instead of
    // waiting before the first poll can return records.
    settings.setProperty("group.initial.rebalance.delay.ms", "0");
    // Controlled shutdown is off, as there is no other broker to hand partition leadership to.
    settings.setProperty("controlled.shutdown.enable", "false");
    KafkaServer kafka = new KafkaServer(KafkaConfig.fromProps(settings), Time.SYSTEM, Option.empty(),
        JavaConverters.asScalaBuffer(new java.util.ArrayList<KafkaMetricsReporter>()));
    LocalKafkaBroker broker = new LocalKafkaBroker(dataDir, zooKeeper, zooKeeperConnections, kafka);
    // If the Kafka startup throws, close() stops ZooKeeper and deletes the folder before the
    // exception goes on to the caller.
    try {
      kafka.startup();
    } catch (RuntimeException e) {
      broker.close();
      throw e;
    }
    return broker;
  }

  /** The bootstrap.servers value for clients of this broker. */
  public String bootstrapServers() {
    return "127.0.0.1:" + kafka.boundPort(ListenerName.normalised("PLAINTEXT"));
  }

  @Override
  public void close() throws IOException {
    // Kafka stops first while ZooKeeper is still reachable, and awaitShutdown blocks until its
    // threads end.
    kafka.shutdown();
    kafka.awaitShutdown();
    zooKeeperConnections.shutdown();
    zooKeeper.shutdown();
    try (Stream<Path> files = Files.walk(dataDir)) {
      // Reverse order sorts each path after its children, so every folder is already empty when it
      // is deleted; File.delete reports failure only through its return value, which is ignored
      // here.
      files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }
}
