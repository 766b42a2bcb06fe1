/*
 * Runs leaderboard requests against an HTTP host on a background thread and reports each outcome
 * to a GameMenu listener. A public request method stores its arguments in fields, sets busy and
 * action, and starts a new Thread on this object. run then builds the query for that action,
 * fetches it through HttpFetcher, parses the reply with PropertiesParser and turns the STATUS
 * value into a result code for the listener. The busy flag is shared between caller and worker:
 * requests made while it is set are dropped, and run clears it before each callback. The static
 * cancelled flag lets cancel stop a run between steps with no callback at all.
 */
import javax.microedition.io.HttpConnection;

public final class ScoreTask implements Runnable {

	/**
	 * Receives the outcome of each request that finishes or fails with a status code; 0 or a
	 * parsed value means success, negative codes are errors.
	 */
	private GameMenu listener;
	/**
	 * Set by a request method before its thread starts and cleared by run before it reports a
	 * result or stops on cancel; while it is true every request method returns at once.
	 */
	private boolean busy = false;
	private HttpFetcher http;
	
	/**
	 * Holds the connection of the most recent request; each run replaces it.
	 */
	public HttpConnection connection = null;
	
	/**
	 * Sent as GameId by actions 3 to 6, and each of their request methods first overwrites it from
	 * gameIds.
	 */
	private int gameId = 1150;
	/**
	 * Filled by the constructor from the comma list, so the list may hold at most six ids.
	 */
	private int gameIds[] = new int[6];
	
	/**
	 * Selects the case in run: 1 register, 2 login, 3 top ranks, 4 save score, 5 ranks around a
	 * user, 6 one user's rank; -1 matches no case, so run does nothing.
	 */
	public  int    action   = -1;
	
	public String nickname = "";
	public String password = "";
	
	public int userId = 0;
	
	public long score = 0;
	
	/**
	 * Static, so one flag covers every instance; run resets it to false when it starts, so a
	 * cancel issued before the thread runs is lost.
	 */
	public static boolean cancelled = false; 

	public ScoreTask(String hostURL, String ids, GameMenu listener) {
		http = new HttpFetcher(hostURL);
		
		int start = 0;
		int gamesNum = 0;
		String id = null;
		
		// ids is a comma separated list of game ids
		for ( int i = 0; i < ids.length(); i++){
			// Trace for "11,12": at i=2 the comma cuts "11", at i=4 the last character cuts "12"
			// including itself. A trailing comma makes the last cut keep the comma, and parseInt
			// throws; an empty list leaves every id 0.
			if ((ids.charAt(i) == ',') || (i == ids.length() - 1) ) {
				id = ids.substring(start, ((i == ids.length() - 1)? i + 1 : i));
				gameIds[gamesNum] = Integer.parseInt(id);
				start = i + 1;
				gamesNum++;
			}
		}
		this.listener = listener;
	}
	
	public final void cancel() {
		cancelled	= true;
	}

	public final void run() {
		
		cancelled = false;

		// Every case ends with break after the success callback or with return after the error
		// callback, so no case falls into the next.
		switch (action) {
			case 1:
				try {
					// create command query
					StringBuffer sb = new StringBuffer();
					sb.append("Action");
					sb.append("=");
					sb.append("RegisterUser");
					sb.append("&");
					sb.append("Nickname");
					sb.append("=");
					sb.append(urlEncode(this.nickname));
					sb.append("&");
					sb.append("Password");
					sb.append("=");
					sb.append(urlEncode(this.password));
					
					// connect and read all output data
					if (cancelled){busy = false;return;}
					connection = http.openConnection(sb.toString());
					if (cancelled){busy = false;return;}
					byte[] data = http.readAll(connection);
					if (cancelled){busy = false;return;}
					
					// parse the data
					Properties props = PropertiesParser.parse(data, "UTF-8");
					if (cancelled){busy = false;return;}
					String status = props.get("STATUS");
					if (cancelled){busy = false;return;}
					
					// A missing STATUS key gives null, which matches none of the strings, so it
					// ends as the generic -1.
					if ("UnknownGameId".equals(status)) {
						throw new StatusException(-7);
					} else if ("NicknameAlreadyExists".equals(status)) {
						throw new StatusException(-3);
					} else if (!"OK".equals(status)) {
						throw new StatusException(-1);
					}
					if (cancelled){busy = false;return;}
					int parsedUserId = 0;
					// Integer.parseInt throws NumberFormatException for null as well as for bad
					// digits, so a missing UserID also yields -104.
					try {
						parsedUserId = Integer.parseInt(props.get("UserID"));
					} catch (NumberFormatException e) {
						throw new StatusException(-104);
					}
					busy = false;
					// The same callback carries either the parsed user id or a negative error
					// code, with the credentials echoed back.
					listener.onRegister(parsedUserId,this.nickname,this.password);
					break;

				} catch (StatusException ste) {
					System.out.println("-------------regUserPerformed--------" + ste);
					ste.printStackTrace();
					busy = false;
					listener.onRegister(ste.code,this.nickname,this.password);
					return;
				}
			case 2:
				try {
					// create command query
					StringBuffer sb = new StringBuffer();
					sb.append("Action");
					sb.append("=");
					sb.append("LoginUser");
					sb.append("&");
					sb.append("Nickname");
					sb.append("=");
					sb.append(urlEncode(this.nickname));
					sb.append("&");
					sb.append("Password");
					sb.append("=");
					sb.append(urlEncode(this.password));
					
					// connect and read all output data
					if (cancelled){busy = false;return;}
					connection = http.openConnection(sb.toString());
					if (cancelled){busy = false;return;}
					byte[] data = http.readAll(connection);
					if (cancelled){busy = false;return;}
					
					// parse the data
					Properties props = PropertiesParser.parse(data, "UTF-8");
					if (cancelled){busy = false;return;}
					String status = props.get("STATUS");
					if (cancelled){busy = false;return;}
					
					if ("UnknownGameId".equals(status)) {
						throw new StatusException(-7);
					} else if ("InvalidLogin".equals(status)) {
						throw new StatusException(-4);
					} else if ("InvalidPassword".equals(status)) {
						throw new StatusException(-5);
					} else if (!"OK".equals(status)) {
						throw new StatusException(-1);
					}
					if (cancelled){busy = false;return;}
					int parsedUserId = 0;
					try {
						parsedUserId = Integer.parseInt(props.get("UserID"));
					} catch (NumberFormatException e) {
						throw new StatusException(-104);
					}
					busy = false;
					listener.onLogin(parsedUserId,this.nickname,this.password);
					break;

				} catch (StatusException ste) {
					busy = false;
					listener.onLogin(ste.code,this.nickname,this.password);
					return;
				}

			case 3:
				try {
					// create command query
					StringBuffer sb = new StringBuffer();
					sb.append("Action");
					sb.append("=");
					sb.append("GetRankRange");
					sb.append("&");
					sb.append("GameId");
					sb.append("=");
					sb.append(gameId);
					sb.append("&");
					sb.append("RangeStart");
					sb.append("=");
					// Ranges always start at position 0 and Club is sent with an empty value.
					sb.append("0");
					sb.append("&");
					sb.append("Club");
					sb.append("=");
					
					// connect and read all output data
					if (cancelled){busy = false;return;}
					connection = http.openConnection(sb.toString());
					if (cancelled){busy = false;return;}
					byte[] data = http.readAll(connection);
					if (cancelled){busy = false;return;}
					
					// parse the data
					Properties props = PropertiesParser.parse(data, "UTF-8");
					if (cancelled){busy = false;return;}
					String status = props.get("STATUS");
					if ("UnknownGameId".equals(status)) {
						throw new StatusException(-7);
					} else if (!"OK".equals(status)) {
						throw new StatusException(-1);
					}
					if (cancelled){busy = false;return;}
					
					// parse all rank information
					LabelledValue[] ranks = parseScores(props);
					
					busy = false;
					listener.showRankings(0, ranks);
					break;

				} catch (StatusException ste) {
					busy = false;
					listener.showRankings(ste.code, null);
					return;
				}

			case 4:
				try {
					// create command query
					StringBuffer sb = new StringBuffer();
					sb.append("Action");
					sb.append("=");
					sb.append("SaveUserRank");
					sb.append("&");
					sb.append("GameId");
					sb.append("=");
					sb.append(gameId);
					sb.append("&");
					sb.append("UserID");
					sb.append("=");
					sb.append(userId);
					sb.append("&");
					sb.append("Rank");
					sb.append("=");
					// The long score is appended as decimal text; CustomData is sent empty.
					sb.append(score);
					sb.append("&");
					sb.append("CustomData");
					sb.append("=");
					
					// connect and read all output data
					if (cancelled){busy = false;return;}
					connection = http.openConnection(sb.toString());
					if (cancelled){busy = false;return;}
					byte[] data = http.readAll(connection);
					if (cancelled){busy = false;return;}
					
					// parse the data
					Properties props = PropertiesParser.parse(data, "UTF-8");
					if (cancelled){busy = false;return;}
					String status = props.get("STATUS");
					
					if ("UnknownGameId".equals(status)) {
						throw new StatusException(-7);
					} else if ("UnknownUserId".equals(status)) {
						throw new StatusException(-6);
					} else if (!"OK".equals(status)) {
						throw new StatusException(-1);
					}
					
					busy = false;
					listener.onScoreSubmitted(0);
					break;

				} catch (StatusException ste) {
					busy = false;
					listener.onScoreSubmitted(ste.code);
					return;
				}
			case 5:
				try {
					// create command query
					StringBuffer sb = new StringBuffer();
					sb.append("Action");
					sb.append("=");
					sb.append("GetRankVicinity");
					sb.append("&");
					sb.append("GameId");
					sb.append("=");
					sb.append(gameId);
					sb.append("&");
					sb.append("UserID");
					sb.append("=");
					sb.append(userId);
					sb.append("&");
					sb.append("Club");
					sb.append("=");

					// connect and read all output data
					connection = http.openConnection(sb.toString());
					if (cancelled){busy = false;return;}
					byte[] data = http.readAll(connection);
					if (cancelled){busy = false;return;}
					
					// parse the data
					Properties props = PropertiesParser.parse(data, "UTF-8");
					if (cancelled){busy = false;return;}
					String status = props.get("STATUS");
					if (cancelled){busy = false;return;}
					
					if ("UnknownGameId".equals(status)) {
						throw new StatusException(-7);
					} else if ("RankNotExists".equals(status)) {
						throw new StatusException(-8);
					} else if (!"OK".equals(status)) {
						throw new StatusException(-1);
					}
					if (cancelled){busy = false;return;}
					
					// First gives the rank position of the first returned entry; the listener gets
					// it as the offset, or -1 on error.
					int rankOffset = 0;
					try {
						rankOffset = Integer.parseInt(props.get("First"));
					} catch (NumberFormatException e) {
						throw new StatusException(-104);
					}
					if (cancelled){busy = false;return;}
					
					// parse all rank information
					LabelledValue[] ranks = parseScores(props);
					if (cancelled){busy = false;return;}
					busy = false;
					listener.onRankScores(0, ranks, rankOffset);
					break;

				} catch (StatusException ste) {
					busy = false;
					listener.onRankScores(ste.code, null,-1);
					return;
				}
				
			case 6:
				try {
					// create command query
					StringBuffer sb = new StringBuffer();
					sb.append("Action");
					sb.append("=");
					sb.append("GetUserRank");
					sb.append("&");
					sb.append("UserID");
					sb.append("=");
					sb.append(userId);
					sb.append("&");
					sb.append("GameId");
					sb.append("=");
					sb.append(gameId);
					sb.append("&");
					sb.append("Club");
					sb.append("=");
					
					// connect and read all output data
					connection = http.openConnection(sb.toString());
					if (cancelled){busy = false;return;}
					byte[] data = http.readAll(connection);
					if (cancelled){busy = false;return;}
					
					// parse the data
					Properties props = PropertiesParser.parse(data, "UTF-8");
					if (cancelled){busy = false;return;}
					String status = props.get("STATUS");
					if (cancelled){busy = false;return;}
					
					if ("UnknownGameId".equals(status)) {
						throw new StatusException(-7);
					} else if ("RankNotExists".equals(status)) {
						throw new StatusException(-8);
					} else if (!"OK".equals(status)) {
						throw new StatusException(-1);
					}
					if (cancelled){busy = false;return;}
					
					int packedScore = 0;
					try {
						// The Rank value is parsed as an int and handed unchanged to onProgress.
						packedScore = Integer.parseInt(props.get("Rank"));
					} catch (NumberFormatException e) {
						throw new StatusException(-104);
					}
					
					if (cancelled){busy = false;return;}
					busy = false;
					listener.onProgress(0,packedScore);
					break;

				} catch (StatusException ste) {
					busy = false;
					listener.onProgress(ste.code,-1);
					return;
				}
				
		}
	}
	
	public final void register(String nickname, String password) {
		if (busy) {
			return;
		}

		busy = true;
		this.nickname = nickname;
		this.password = password;
		this.action = 1;
		
		// The new thread reads the fields just set, so they must be written before start.
		new Thread(this).start();
	}
	
	public final void login(String nickname, String password) {
		if (busy) {
			return;
		}

		busy = true;
		this.nickname = nickname;
		this.password = password;
		this.action = 2;
		
		new Thread(this).start();
	}
	
	/**
	 * course indexes gameIds, so it must be 0 to 5. All request methods do nothing while another
	 * request is running; nothing is queued.
	 */
	public final void requestProgress(int userId,int course) {
		if (busy) {
			return;
		}

		busy = true;

		this.userId= userId;
		gameId = gameIds[course];
		action = 6;
		new Thread(this).start();
	}

	public final void submitScore(int userId,long score, int course) {
		if (busy) {
			return;
		}

		busy = true;
		this.userId= userId;
		this.score = score;
		
		gameId = gameIds[course];
		action = 4;
		new Thread(this).start();
		
	}
	
	public final void requestHighScores(int course) {
		if (busy) {
			return;
		}

		busy = true;

		gameId = gameIds[course];
		action = 3;
		new Thread(this).start();
	}
	public final void requestRank(int course, int userId) {
		if (busy) {
			return;
		}

		busy = true;
		gameId = gameIds[course];
		this.userId = userId;
		action = 5;
		new Thread(this).start();
	}
	
	/**
	 * Encodes the UTF-8 bytes of s, keeping letters, digits and -_.~ and writing every other byte
	 * as %XX in upper case: "a b" becomes "a%20b", and é becomes "%C3%A9". Without UTF-8 support
	 * it falls back to the platform's default encoding.
	 */
	private static String urlEncode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				out.append((char) b);
			} else {
				out.append('%');
				// b is masked to 0..255, so b >> 4 and b & 0xf each index one of the sixteen hex
				// digits.
				out.append("0123456789ABCDEF".charAt(b >> 4));
				out.append("0123456789ABCDEF".charAt(b & 0xf));
			}
		}
		return out.toString();
	}

	private LabelledValue[] parseScores(Properties props) {
		String[] users = props.getKeys();
		System.err.println("fetchScores(): users.length: " + users.length);
		// The array is sized for every key except STATUS and, where the reply carries it, First.
		LabelledValue[] ranks = new LabelledValue[users.length - (props.get("First") == null ? 1 : 2)];
		int i = 0;
		for (int count = 0; count < users.length; count++) {
			// every key except STATUS and First is a user name with its score
			if (!users[count].equals("STATUS") && !users[count].equals("First")) {
				// A score that is not a decimal int makes parseInt throw NumberFormatException,
				// which parseScores does not catch.
				ranks[i++] = new LabelledValue(users[count], Integer.parseInt(props.get(users[count])));
			}
		}
		System.err.println("fetchScores(): ranks.length: " + ranks.length);
		
		// bubble sort, highest value first
		boolean swapped;
	    do {
	        swapped = false;
	        for (int a=0; a<ranks.length - 1; a++)
	            if (ranks[a].value < ranks[a+1].value) {
	                LabelledValue T = ranks[a];
	                ranks[a] = ranks[a+1];
	                ranks[a+1] = T;
	                swapped = true;
	            }
	    } while (swapped);

		System.err.println("fetchScores(): after sort ranks.length: " + ranks.length);
		return ranks;
	}
}
