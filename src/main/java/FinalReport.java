/*
 * Runs a JavaFX click game in which a column of stones and frogs scrolls down toward the player.
 * start builds the title scene, and its difficulty buttons call startGame, which resets the
 * per-round state, restarts the timer and builds the play scene through showMainScene. Each left
 * click moves every object down 100 px and each right click moves it down 200 px, both through
 * moveObjects. That method counts frogs that land exactly on the player's Y, turns them into water
 * and blocks clicks for three seconds. When the last stone passes Y 800, gameClear shows the time
 * and frog count and offers a way back to start, which the menus and buttons can also re-enter.
 */
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class FinalReport extends Application {

	/**
	 * Set by startGame to 20, 40 or 60. createObjects and moveObjects index the arrays with it,
	 * and the goal sits at index objectCount, so it must stay below 100.
	 */
	private int objectCount; // オブジェクトの数
	private ImageView player;
	private ImageView bush;
	private ImageView backgroundimage;
	private Stage primaryStage;

	private boolean isGameOver = false; // ゲームオーバーフラグ

	private long startTime;
	private AnimationTimer timer;

	/**
	 * Cleared when a frog reaches the player, and set back to true after three seconds through
	 * Platform.runLater, so it is only written on the FX thread.
	 */
	private boolean canClick = true; // クリック可能かを管理
	private boolean isSoundOn = true;

	private Media waterSound; // メディアオブジェクト
	private Image kaeruImage;
	private Image stoneImage;
	private Image waterImage;

	/**
	 * Frogs reached this round, shown by gameClear; click grows by 1 for each left press and by 2
	 * for each right press.
	 */
	private int frogcount;
	private int click;
	/**
	 * Slot i holds the i-th stone or frog and slot objectCount holds the goal; the remaining slots
	 * stay null and are skipped when moving.
	 */
	private ImageView[] objectsArray = new ImageView[100];
	private ImageView[] flower = new ImageView[100];

	public static final int Widthlength = 700;
	public static final int Heightlength = 900;
	private int menuCount;

	private String difficulty;
	/**
	 * Kept across calls to start and placed on each new title pane, which is why its menus are
	 * added only once, guarded by menuCount.
	 */
	MenuBar mb = new MenuBar();

	@Override
	public void start(Stage primaryStage) {
		
		this.primaryStage = primaryStage;

		kaeruImage = new Image("kaeru.png");
		stoneImage = new Image("stone.png");
		waterImage = new Image("water.png");
		waterSound = new Media(getClass().getResource("watersound.mp3").toString()); // 音声の読み込み

		Menu sound = new Menu("音設定");

		ToggleGroup toggleGroup = new ToggleGroup();

		RadioMenuItem on = new RadioMenuItem("効果音オン");
		on.setToggleGroup(toggleGroup);
		on.setSelected(true);
		on.setOnAction(e -> {
			isSoundOn = true;
			System.out.println("効果音オン");
		});

		RadioMenuItem off = new RadioMenuItem("効果音オフ");
		off.setToggleGroup(toggleGroup);
		off.setOnAction(e -> {
			isSoundOn = false;
			System.out.println("効果音オフ");
		});

		sound.getItems().addAll(on, off);

		// タイトル画面のロジック
		Pane titlePane = new Pane();
		titlePane.setPrefWidth(Widthlength);
		titlePane.setPrefHeight(Heightlength);
		mb.setBackground(new Background(new BackgroundFill(Color.rgb(255, 255, 255, 0.5), null, null)));
		// start runs again from the title menu item, the retry button and the explanation's back
		// button; without this guard the shared bar would gain another menu each time.
		if (menuCount == 0) {
			Menu menu = new Menu("メニュー");
			MenuItem titleGamen = new MenuItem("タイトル画面へ");
			titleGamen.setOnAction(e -> start(primaryStage));
			MenuItem end = new MenuItem("終了");
			end.setOnAction(e -> {
				primaryStage.close(); // ウィンドウを閉じる
			});
			mb.getMenus().add(menu);
			ObservableList<MenuItem> menuItems = menu.getItems();
			menuItems.add(sound);
			menuItems.add(titleGamen);
			menuItems.add(end);
			menuCount++;
		}

		titlePane.setStyle("-fx-background-color: #87CEEB;");

		Text titleText = new Text("Stone and Frog");
		titleText.setX(135);
		titleText.setY(150);
		titleText.setStyle("-fx-font-size: 60; -fx-font-weight: bold;");
		titlePane.getChildren().add(titleText);

		Text titleText0 = new Text("ゲームの難易度を選んでください");
		titleText0.setX(200);
		titleText0.setY(240);
		titleText0.setStyle("-fx-font-size: 25; -fx-font-weight: bold;");
		titlePane.getChildren().add(titleText0);

		Button easy = new Button("簡単");
		easy.setCursor(Cursor.HAND); // カーソルを手の形に変更
		easy.setId("easy");
		easy.setLayoutX(250);
		easy.setLayoutY(300);
		easy.setPrefWidth(200);
		easy.setPrefHeight(50);
		easy.setStyle("-fx-font-size: 20; -fx-background-color: #32CD32; -fx-text-fill: white;");
		// createObjects reads difficulty, which MyEventHandler sets from this button's id. The ids
		// "easy", "normal" and "hard" must stay in step with the checks there.
		easy.setOnAction(e -> startGame(20));

		Button normal = new Button("普通");
		normal.setCursor(Cursor.HAND);
		normal.setId("normal");
		normal.setLayoutX(250);
		normal.setLayoutY(400);
		normal.setPrefWidth(200);
		normal.setPrefHeight(50);
		normal.setStyle("-fx-font-size: 20; -fx-background-color: #FFD700; -fx-text-fill: white;");
		normal.setOnAction(e -> startGame(40));

		Button hard = new Button("難しい");
		hard.setCursor(Cursor.HAND);
		hard.setId("hard");
		hard.setLayoutX(250);
		hard.setLayoutY(500);
		hard.setPrefWidth(200);
		hard.setPrefHeight(50);
		hard.setStyle("-fx-font-size: 20; -fx-background-color: #FF6347; -fx-text-fill: white;");
		hard.setOnAction(e -> startGame(60));

		Button explanation = new Button("説明");
		explanation.setCursor(Cursor.HAND);
		explanation.setLayoutX(250);
		explanation.setLayoutY(600);
		explanation.setPrefWidth(200);
		explanation.setPrefHeight(50);
		explanation.setStyle("-fx-font-size: 20; -fx-background-color: #1E90FF; -fx-text-fill: white;");
		explanation.setOnAction(e -> showExplanation(primaryStage));

		titlePane.getChildren().addAll(mb, easy, normal, hard, explanation);

		Scene titleScene = new Scene(titlePane, Widthlength, Heightlength);

		MyEventHandler handler = new MyEventHandler();

		// Each difficulty button carries both its onAction, which starts the game, and this
		// handler, which copies the button id into difficulty.
		easy.addEventHandler(ActionEvent.ANY, handler);
		normal.addEventHandler(ActionEvent.ANY, handler);
		hard.addEventHandler(ActionEvent.ANY, handler);

		primaryStage.setTitle("Stone and Frog");
		primaryStage.setScene(titleScene);
		primaryStage.show();
	}

	/**
	 * Replacing the arrays keeps moveObjects from moving ImageViews left over from an earlier
	 * round; startTime is taken here and used by gameClear for the clear time.
	 */
	private void startGame(int objectCount) {
		isGameOver = false;
		frogcount = 0;
		click = 0;
		objectsArray = new ImageView[100]; // 前のゲームのオブジェクトを残さない
		flower = new ImageView[100];
		this.objectCount = objectCount;
		startTime = System.currentTimeMillis();
		startTimer();
		showMainScene();
	}

	/**
	 * Stops a timer left from an earlier round before replacing the field, so gameClear always
	 * stops the current one.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.stop(); // 途中で抜けたゲームのタイマーを止める
		}
		timer = new AnimationTimer() {
			@Override
			public void handle(long now) {
			}
		};
		timer.start();
	}

	/**
	 * The order of added children sets the drawing order: background, flowers, stones and frogs,
	 * goal, bush, player, and finally the menu bar on top.
	 */
	private void showMainScene() {

		Pane mainPane = new Pane();
		mainPane.setPrefWidth(Widthlength);
		mainPane.setPrefHeight(Heightlength);
		MenuBar menuBar = new MenuBar();
		menuBar.setStyle("-fx-background-color: rgba(255, 255, 255, 0.5);");
		Menu menu = new Menu("メニュー");
		MenuItem titleGamen = new MenuItem("タイトル画面へ");
		MenuItem end = new MenuItem("終了");

		titleGamen.setOnAction(e -> start(primaryStage));
		end.setOnAction(e -> {
			primaryStage.close(); // ウィンドウを閉じる
		});

		menuBar.getMenus().add(menu);
		ObservableList<MenuItem> menuItems = menu.getItems();
		menuItems.add(titleGamen);
		menuItems.add(end);

		menuBar.setLayoutY(0);

		// 背景画像の設定
		Image backimage = new Image("river.png");
		backgroundimage = new ImageView(backimage);
		backgroundimage.setFitWidth(Widthlength);
		backgroundimage.setFitHeight(Heightlength);
		backgroundimage.setY(30);
		mainPane.getChildren().add(backgroundimage);

		createFlowerObject(objectCount, mainPane);
		createObjects(objectCount, mainPane);

		Image bushImage = new Image("bush1.png");
		bush = new ImageView(bushImage);
		bush.setFitWidth(Widthlength);
		bush.setFitHeight(250);
		bush.setX(0);
		bush.setY(650);
		mainPane.getChildren().add(bush);

		Image playerImage = new Image("player.png");
		player = new ImageView(playerImage);
		player.setPreserveRatio(true);
		player.setFitWidth(100);
		player.setX(300);
		player.setY(700);
		mainPane.getChildren().add(player);

		Scene scene = new Scene(mainPane, Widthlength, Heightlength);

		// Only one action runs per press, and the primary button is checked first; presses are
		// ignored while canClick is false.
		scene.setOnMousePressed(e -> {
			if (canClick) { // クリック可能な場合のみ動作
				if (e.isPrimaryButtonDown()) {
					handleClick(mainPane);
				} else if (e.isSecondaryButtonDown()) {

					handleRightClick(mainPane);
				}
			}
		});
		mainPane.getChildren().add(menuBar);
		primaryStage.setScene(scene);
	}

	private void showExplanation(Stage primaryStage) {
		Pane explanationPane = new Pane();
		explanationPane.setPrefWidth(Widthlength);
		explanationPane.setPrefHeight(Heightlength);

		Image explanationImage = new Image("demo.png");
		ImageView explanationImageView = new ImageView(explanationImage);
		explanationImageView.setFitWidth(Widthlength);
		explanationImageView.setFitHeight(Heightlength);

		explanationPane.getChildren().add(explanationImageView);

		Button returnButton = new Button("戻る");
		returnButton.setCursor(Cursor.HAND); // カーソルを手の形に変更
		returnButton.setLayoutX(500);
		returnButton.setLayoutY(750);
		returnButton.setPrefWidth(150);
		returnButton.setPrefHeight(50);
		returnButton.setStyle("-fx-font-size: 20; -fx-background-color: #32CD32; -fx-text-fill: white;");
		returnButton.setOnAction(e -> start(primaryStage));

		explanationPane.getChildren().add(returnButton);

		Scene explanationScene = new Scene(explanationPane, Widthlength, Heightlength);
		primaryStage.setScene(explanationScene);
	}

	/**
	 * Flowers alternate between x 150 and x 456 and start far above the view, so they descend only
	 * as the player clicks.
	 */
	private void createFlowerObject(int objectCount, Pane mainPane) {

		for (int i = 0; i < objectCount; i++) {

			ImageView flowerObject = new ImageView(new Image("flower.png"));
			flowerObject.setFitWidth(100);
			flowerObject.setFitHeight(100);
			if (i % 2 == 0) {
				flowerObject.setX(150);
			} else {
				flowerObject.setX(456);
			}
			// For example, i = 0 starts at -10000 and i = 19 at -500.
			flowerObject.setY(i * 500 - 10000); // 花が落ちてくるように
			flower[i] = flowerObject;
			mainPane.getChildren().add(flowerObject);
		}
	}

	private void createObjects(int objectCount, Pane mainPane) {
		Random random = new Random();
		// Works as a flag: after a frog the next slot is forced to be a stone, so two frogs are
		// never adjacent.
		int previousObjectWasFrog = 0;

		for (int i = 0; i < objectCount; i++) {

			ImageView object;
			if (previousObjectWasFrog != 0) {
				object = new ImageView(stoneImage);
				previousObjectWasFrog = 0;
			} else {
				// The frog chance is 1 in 10 for "easy" and 1 in 6 for "normal". Any other difficulty
				// value gets 1 in 3.
				if (difficulty == "easy") {
					if (random.nextInt(10) < 1) {
						object = new ImageView(kaeruImage);
						previousObjectWasFrog = 1;
					} else {
						object = new ImageView(stoneImage);
					}
				} else if (difficulty == "normal") {
					if (random.nextInt(6) < 1) {
						object = new ImageView(kaeruImage);
						previousObjectWasFrog = 1;
					} else {
						object = new ImageView(stoneImage);
					}
				} else {
					if (random.nextInt(3) < 1) {
						object = new ImageView(kaeruImage);
						previousObjectWasFrog = 1;
					} else {
						object = new ImageView(stoneImage);
					}
				}
			}
			object.setFitWidth(100);
			object.setFitHeight(100);
			// Object 0 starts at 600, one slot above the player at 700, and each later object sits
			// 100 px higher; with 20 objects the last one starts at -1300.
			double yPosition = 600 - i * 100;
			object.setX(300);
			object.setY(yPosition);

			objectsArray[i] = object;
			mainPane.getChildren().add(object);
		}

		// ゴールオブジェクトを生成
		Image goalImage = new Image("goal.png");
		ImageView goalObject = new ImageView(goalImage);
		goalObject.setFitWidth(Widthlength);
		goalObject.setFitHeight(Heightlength);
		goalObject.setX(0);
		// The goal sits 900 px above the last object; with 20 objects that is -2200 against -1300,
		// so it reaches Y 0 when the last object reaches 900.
		goalObject.setY(-1 * objectCount * 100 - 200);
		objectsArray[objectCount] = goalObject;
		mainPane.getChildren().add(goalObject);

	}

	private void handleClick(Pane mainPane) {
		if (isGameOver) {
			return;
		}

		click++;
		moveObjects(mainPane, 100);
		delay(100);

	}

	private void handleRightClick(Pane mainPane) {
		if (isGameOver) {
			return;
		}
		click += 2;
		moveObjects(mainPane, 200);
		delay(100);
	}

	/**
	 * Starting Ys are 600 - i * 100 and steps are 100 or 200, so object Ys stay on multiples of
	 * 100. A frog matches the player's Y of 700 only by landing there; a 200 px step from 600 goes
	 * to 800 and passes it.
	 */
	private void moveObjects(Pane mainPane, int steps) {

		if (bush != null) {
			bush.setY(bush.getY() + steps);
			// The bush starts at 650, so after 300 px of movement it reaches 950 and is no longer
			// moved, though it stays in the pane.
			if (bush.getY() >= Heightlength) {
				bush = null;
			}
		}

		// 各オブジェクトを移動
		for (ImageView object : objectsArray) {
			if (object != null) {
				double newY = object.getY() + steps;
				object.setY(newY);

				// After setImage(waterImage) the URL no longer contains kaeru.png, so each frog is
				// counted once.
				if (object.getImage().getUrl().contains("kaeru.png") && object.getY() == player.getY()) {
					frogcount++;

					object.setImage(waterImage);

					canClick = false;

					if (isSoundOn) {
						MediaPlayer mediaPlayer = new MediaPlayer(waterSound);
						mediaPlayer.setOnEndOfMedia(mediaPlayer::dispose); // 鳴り終わったら解放する
						mediaPlayer.play();
					}

					// The wait runs off the FX thread so the scene keeps drawing and the sound
					// keeps playing during the three-second block.
					new Thread(() -> {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// 3秒後にクリック可能に戻す
						Platform.runLater(() -> {
							canClick = true;
						});
					}).start();
				}

				// The object leaves the pane but stays in the array and keeps moving; removing a
				// child that is already gone changes nothing.
				if (newY >= Heightlength) {
					mainPane.getChildren().remove(object);
				}

				// With 20 objects starting at -1300, 2200 px of movement (22 left clicks) brings
				// the last one to 900 and ends the round. If a step carries it past 900, the goal
				// is set to -200 before its own turn later in this loop adds the step.
				if (object == objectsArray[objectCount - 1] && object.getY() > 800) {
					if (object == objectsArray[objectCount - 1] && object.getY() > Heightlength) {
						objectsArray[objectCount].setY(-200);
					}
					gameClear(mainPane);
				}
			}
		}

		// 花オブジェクトも下に移動
		for (ImageView flowerObject : flower) {
			if (flowerObject != null) {
				double newY = flowerObject.getY() + steps;
				flowerObject.setY(newY);

				if (newY >= Heightlength) {
					mainPane.getChildren().remove(flowerObject);
				}
			}
		}
	}

	/**
	 * Sleeps the calling thread; an interruption is printed and the method returns early.
	 */
	private void delay(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * isGameOver is set first so both click handlers ignore later presses. The clear time is
	 * wall-clock seconds since startGame, so 12345 ms is shown as 12.35 under %.2f.
	 */
	private void gameClear(Pane mainPane) {
		isGameOver = true;
		timer.stop(); // タイマーを停止
		long endTime = System.currentTimeMillis();
		double clearTime = (endTime - startTime) / 1000.0; // クリアタイムを秒で計算

		// クリア時のメッセージ表示
		Text clearText = new Text("ゲームクリア！");
		clearText.setX(250);
		clearText.setY(400);
		clearText.setStyle("-fx-font-size: 50; -fx-font-weight: bold; -fx-fill: red;");
		mainPane.getChildren().add(clearText);

		// クリアタイムを表示
		Text timeText = new Text(String.format("クリアタイム: %.2f 秒", clearTime));
		timeText.setX(250);
		timeText.setY(450);
		timeText.setStyle("-fx-font-size: 30; -fx-font-weight: bold; -fx-fill: black;");
		mainPane.getChildren().add(timeText);

		// 踏んだカエルの数を表示
		Text frogCountText = new Text("カエル踏んだ数：" + frogcount);
		frogCountText.setX(250);
		frogCountText.setY(500);
		frogCountText.setStyle("-fx-font-size: 30; -fx-font-weight: bold; -fx-fill: black;");
		mainPane.getChildren().add(frogCountText);

		Button retryButton = new Button("もう一度？");
		retryButton.setCursor(Cursor.HAND);
		retryButton.setLayoutX(300);
		retryButton.setLayoutY(600);
		retryButton.setPrefWidth(150);
		retryButton.setPrefHeight(50);
		retryButton.setStyle("-fx-font-size: 20; -fx-background-color: #FFCD32; -fx-fill: black;");
		// Retrying goes back through start to the title scene, where a new difficulty is chosen.
		retryButton.setOnAction(e -> {

			start(primaryStage);
		});

		mainPane.getChildren().add(retryButton);

		System.out.println("ゲームクリア！");

	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Registered only on the three difficulty buttons, so the cast to Button holds, and the id it
	 * stores is the value createObjects compares.
	 */
	private class MyEventHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			Button button = (Button) event.getTarget();
			difficulty = button.getId();
		}
	}
}
